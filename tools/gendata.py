#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources/, in the formats of the readers
in GameText and GameScreen (big-endian numbers). Standard library only."""
import os, re, struct, zlib
from collections import Counter

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
P = struct.pack


def out(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def utf(s):  # writeUTF; without NUL or non-BMP chars this is plain UTF-8
    return P('>H', len(s.encode())) + s.encode()


# ---------------------------------------------------------------- images
class Img:  # RGBA canvas
    def __init__(s, w, h):
        s.w, s.h, s.p = w, h, bytearray(w * h * 4)

    def set(s, x, y, c):
        if 0 <= x < s.w and 0 <= y < s.h:
            s.p[(y * s.w + x) * 4:(y * s.w + x) * 4 + 4] = bytes(c)

    def rect(s, x, y, w, h, c):
        for j in range(y, y + h):
            for i in range(x, x + w):
                s.set(i, j, c)

    def disc(s, cx, cy, r, c):
        for j in range(-r, r + 1):
            for i in range(-r, r + 1):
                if i * i + j * j <= r * r:
                    s.set(cx + i, cy + j, c)

    def png(s):
        raw = b''.join(b'\0' + s.p[y * s.w * 4:(y + 1) * s.w * 4] for y in range(s.h))
        ch = lambda t, d: P('>I', len(d)) + t + d + P('>I', zlib.crc32(t + d))
        return (b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', P('>IIBBBBB', s.w, s.h, 8, 6, 0, 0, 0))
                + ch(b'IDAT', zlib.compress(bytes(raw), 9)) + ch(b'IEND', b''))


def rgb(v, a=255):
    return v >> 16 & 255, v >> 8 & 255, v & 255, a


def pill(img, x0, y0, w, h, fill, edge):  # rounded lozenge with a 1 px edge
    r = h / 2
    for j in range(h):
        for i in range(w):
            d = ((i + .5 - min(max(i + .5, r), w - r)) ** 2 + (j + .5 - r) ** 2) ** .5
            if d <= r:
                img.set(x0 + i, y0 + j, edge if d > r - 1.2 else fill)


def sheet(name, img, frames):  # .dat: short count, 2 ignored shorts, per frame x y srcX srcY w h
    out(name + '.dat', P('>3h', len(frames), 0, 0) + b''.join(P('>6h', *f) for f in frames))
    out(name + '.png', img.png())  # (no frame is 2x2: the reader would make it empty)


# ---------------------------------------------------------------- font
# Own 5x7 pixel font: one base-32 digit per pixel row (5 bits, MSB = left column), top row first;
# 7 rows down to the baseline plus 2 optional descender rows. Codes for chr(33)..chr(126):
ASCII = ('4444404 AA00000 AAVAVAA 4FKE5U4 OP248J3 CIK8LID 4400000 2488842 8422248 04LEL40 044V440 '
         '00000C480 000F000 00000CC 11248GG EHJLPHE 4C4444E EH1248V V2421HE 26AIV22 VGU11HE 68GUHHE '
         'V124888 EHHEHHE EHHF12C 0CC0CC0 0CC0CC480 248G842 00V0V00 8421248 EH12404 EHNLNGE EHHVHHH '
         'UHHUHHU EHGGGHE UHHHHHU VGGUGGV VGGUGGG EHGNHHF HHHVHHH E44444E 7222IIC HIKOKIH GGGGGGV '
         'HRLLHHH HPLJHHH EHHHHHE UHHUGGG EHHHLID UHHUKIH EHGE1HE V444444 HHHHHHE HHHHHA4 HHHLLLA '
         'HHA4AHH HHA4444 V1248GV E88888E GG84211 E22222E 4AH0000 0000000V0 8400000 00E1FHF GGMPHHU '
         '00EGGHE 11DJHHF 00EHVGE 698S888 00FHHHF1E GGMPHHH 40C444E 2062222IC GGIKOKI C44444E 00QLLLL '
         '00MPHHH 00EHHHE 00UHHHUGG 00FHHHF11 00MPGGG 00EGE1U 88S8896 00HHHJD 00HHHA4 00HHLLA 00HA4AH '
         '00HHHHF1E 00V248V 344O443 4444444 O44344O 008L200').split()
# Extra glyphs: pound sign, check, cross (texts 28-31), arrows (texts 32/33/37/38).
EXTRA = dict(zip('\u00a3\u2714\u2716\u25b2\u25bc\u25c4\u25ba', '698S88V 013MS80 0HA4AH0 044EEV0 0VEE440 137F731 GOSUSOG'.split()))
FONT_CHARS = ' ' + ''.join(map(chr, range(33, 127))) + ''.join(EXTRA)


def make_font():
    """White glyphs with a dark outline (text goes on dark panels and images); box (w+2) x 11,
    line height 12, baseline 8; space has width 0, so the reader uses its spaceWidth."""
    codes = dict(zip(map(chr, range(33, 127)), ASCII), **EXTRA)
    atlas, metrics, x, y = Img(256, 33), [bytes(6)], 0, 0
    for ch in FONT_CHARS[1:]:
        on = {(1 + i, 1 + j) for j, c in enumerate(codes[ch]) for i in range(5) if int(c, 32) >> (4 - i) & 1}
        c0 = min(i for i, j in on) - 1
        w = max(i for i, j in on) - c0 + 2
        if x + w > 256:
            x, y = 0, y + 11
        for i in range(w):
            for j in range(11):
                if {(i + c0 + a, j + b) for a in (-1, 0, 1) for b in (-1, 0, 1)} & on:
                    atlas.set(x + i, y + j, (255,) * 4 if (i + c0, j) in on else (16, 16, 40, 255))
        metrics.append(bytes((0, 0, x, y, w, 11)))  # xOff, yOff, srcX, srcY, w, h
        x += w
    out('PROPORTIONAL_PLAIN_LARGE.dat', P('>hBBB', len(metrics), 0, 12, 8) + b''.join(metrics) + utf(FONT_CHARS))
    out('PROPORTIONAL_PLAIN_LARGE.png', atlas.png())


# ---------------------------------------------------------------- sprite sheets
def make_buttons():
    """drawPanel pieces: 0-3 corners TL TR BL BR, 4/5 sides, 8-13 highlighted (bevelled, 4x4)."""
    img = Img(24, 8)
    for row, fill in enumerate((rgb(0x002C48), rgb(0xB6282B))):
        for k in range(6):
            for i in range(4):
                for j in range(4):
                    dv, dh = (i, 3 - i)[k % 2], (j, j, 3 - j, 3 - j, 9, 9)[k]
                    d, light = (dh, k < 2) if dh <= dv else (dv, k % 2 == 0)
                    if dv or dh:  # outermost corner pixel stays clear
                        img.set(k * 4 + i, row * 4 + j, fill if d > 1 else rgb((0xFFFFFF, 0)[d ^ (not light)]))
    sheet('buttons', img, [(0, 0, k % 8 % 6 * 4, k // 8 * 4, 4, 4) for k in range(14)])


def make_lozenges():  # drawButton: 0/1 bank sign, 2/3 rung/current rung, 4/5 right/wrong, 6 empty
    looks = [(48, 0x1E6E32, 0x9AE6A0), (48, 0xC83C14, 0xFFD080), (40, 0x1A3A8A, 0xA0C0FF), (40, 0xC83C14, 0xFFD080),
             (22, 0x1E6E32, 0x9AE6A0), (22, 0xB01E1E, 0xFFA0A0), (22, 0x505050, 0xA0A0A0)]
    img = Img(48, 98)
    for k, (w, f, e) in enumerate(looks):
        pill(img, 0, k * 14, w, 14, rgb(f), rgb(e))
    sheet('lozenges', img, [(0, 0, 0, k * 14, w, 14) for k, (w, f, e) in enumerate(looks)])


HAIR = [0x3B2314, 0x111111, 0xD8B040, 0xA0522D, 0x888888, 0xB03020] * 2
SHIRT = [0xD03030, 0x3060D0, 0x30A050, 0xE0A020, 0x9040C0, 0x20A0B0, 0xE06090, 0x707070, 0xF07020, 0x4040A0]


def make_avatar(n):
    """30x50 figure in full-size layer cells: body, head, arms down/up, smile/frown. Pose p = frames
    4p..4p+3, drawn as 0,3,1,2 = body, arms, head, face. Offset (40, -50): loadSprite's 55 is the
    horizontal anchor, so the figure stands centred on it."""
    skin, dark, img = rgb((0xF1C27D, 0xC68642, 0xFFDBAC, 0x8D5524, 0xE0AC69)[n % 5]), rgb(0x202028), Img(180, 50)
    img.rect(8, 19, 14, 16, rgb(SHIRT[n])); img.rect(13, 16, 4, 3, skin)               # torso, neck
    for x in (9, 16):
        img.rect(x, 34, 5, 14, rgb(0x283050)); img.rect(x - 1, 47, 6, 3, dark)        # legs, shoes
    for x in (36, 51):
        img.rect(x, 3, 3, 15 * (n % 2 == 0), rgb(HAIR[n]))                            # long hair
    img.disc(45, 9, 7, skin); img.rect(38, 2, 14, 4, rgb(HAIR[n]))                     # head
    for x in (4, 22):
        img.rect(60 + x, 19, 4, 13, rgb(SHIRT[n])); img.rect(60 + x, 32, 4, 3, skin)  # arms down
        img.rect(90 + x, 5, 4, 15, rgb(SHIRT[n])); img.rect(90 + x, 2, 4, 3, skin)    # arms up
    for c, mouth, ends in ((120, 13, 12), (150, 12, 13)):                              # faces
        img.rect(c + 12, 7, 1, 2, dark); img.rect(c + 18, 7, 1, 2, dark); img.rect(c + 13, mouth, 5, 1, dark)
        img.set(c + 12, ends, dark); img.set(c + 18, ends, dark)
    poses = [(0, 1, 4, 2), (0, 1, 4, 2), (0, 1, 4, 3), (0, 1, 5, 2), (0, 1, 4, 3), (0, 1, 5, 2)]  # cells of 4p..4p+3
    sheet('avatar%d' % (n + 1), img, [(40, -50, c * 30, 0, 30, 50) for p in poses for c in p])


def make_split():  # results 'split' overlay, drawn twice mirrored: 8 frames of a widening beam
    img, fr, x = Img(216, 96), [], 0
    for k in range(8):
        w, h = 6 + 6 * k, 40 + 8 * k
        for j in range(h):
            img.rect(x, j, max(1, w * (j + 1) // h), 1, (255, 240, 170, 150))
        fr.append((0, 0, x, 0, w, h))
        x += w
    sheet('splitlong', img, fr)


def make_images():  # plain placeholders
    logo, lic, sp, bg, pod, bar = Img(96, 48), Img(96, 48), Img(240, 320), Img(128, 320), Img(44, 58), Img(32, 16)
    pill(logo, 0, 0, 96, 48, rgb(0x303848), rgb(0x8090B0))             # publisher logo (on white)
    for j in range(14, 34):
        logo.rect(40, j, min(j - 14, 33 - j) + 1, 1, rgb(0xF0F0F0))
    pill(lic, 0, 0, 96, 48, rgb(0x603018), rgb(0xE0B070))              # licensor logo (on white)
    lic.disc(48, 24, 12, rgb(0xE0B070))
    for j in range(320):                                               # title art, studio backdrop, larger than the screen
        sp.rect(0, j, 240, 1, rgb(0x181030 + max(0, j - 88) // 12 * 0x060204))
        bg.rect(0, j, 128, 1, rgb(0x0C0C28 + j // 20 * 0x020104))
    for i in range(7):
        sp.disc(62 + i % 3 * 58, 118, 7, rgb(0xFFFFE0)); sp.rect(40 + i * 24, 192, 18, 40, rgb(0x304880))
    bg.rect(16, 0, 12, 320, rgb(0x403070)); bg.rect(80, 0, 12, 320, rgb(0x403070))
    pod.rect(2, 4, 40, 54, rgb(0x283C78)); pod.rect(0, 0, 44, 5, rgb(0x90A8E0))  # podium, names at +16/+44
    bar.rect(0, 2, 32, 3, rgb(0xB0B8C8)); bar.rect(4, 5, 3, 11, rgb(0x8890A0))   # railing, tiled
    for name, im in (('iplay', logo), ('licensor', lic), ('splash', sp), ('backgroundsmaller3', bg),
                     ('podium', pod), ('barrier', bar)):
        out(name + '.png', im.png())


def make_midi():  # tiny format-0 MIDI files: 96 ticks per beat, 500000 us per beat, piano
    for name, notes in (('background', '60 64 67 72 67 64 62 59'), ('minitheme', '67 67 72 71 67 64'),
                        ('correct', '72 76 79'), ('incorrect', '52 47')):
        t = b'\0\xff\x51\x03\x07\xa1\x20\0\xc0\0' + b''.join(bytes([0, 0x90, k, 100, 96, 0x80, k, 64])
                                                         for k in map(int, notes.split())) + b'\0\xff\x2f\0'
        out(name + '.mid', b'MThd' + P('>IHHH', 6, 0, 1, 96) + b'MTrk' + P('>I', len(t)) + t)


# ---------------------------------------------------------------- texts (/EN.jutf8)
# Id = line number (getText: arr[id - first]). All 3 sections are [0, 207): section 0 is also
# indexed directly and ids 43-64 are read from sections 0 and 1. $n only where args are passed.
T = {}


def ids(first, texts):  # consecutive ids from 'first', '|'-separated
    T.update(enumerate(texts.split('|'), first))


# 0-5: loading labels; in-game menu: resume, quit question, quit, title
ids(0, 'Loading game...|Loading...|Resume|Quit this game?|Quit game|Paused')
# 6-8, 40: help topic titles 6/7 and pages 40/8
ids(6, 'Controls|How to play|Answer before the clock runs out. Each right answer climbs the prize chain; '
       'bank to keep the money, as a wrong answer breaks the chain.\nThen all vote one player off. The '
       'last two meet in the final.')
T[40] = 'Up/down: pick an answer. Left/right: question or answers. Middle key: confirm.\nRight soft key: menu.'
# 10-11: bank buttons (11 keeps climbing, 10 banks); 14, 19: exit and help rows
ids(10, 'Bank|Play on'); T[14] = 'Exit'; T[19] = 'Help'
# 22-27: option rows sound on/off, currency; 26/27 = currency sign passed to money texts
ids(22, 'Sound: on|Sound: off|Currency: $|Currency: \u00a3|$|\u00a3')
# 28-38: right/wrong marks; soft keys OK/back (also the final's marks); arrows left/right;
# exit, menu; scroll markers up/down (their glyph height sizes the header/footer bands)
ids(28, '\u2714|\u2716|\u2714|\u2716|\u25c4|\u25ba|Exit|Menu|-|\u25b2|\u25bc')
# 41-43: titles awards, challenges; name prompt
ids(41, 'Awards|Challenges|Enter your name:')
# 44-57: award names; 93-106: their descriptions (awards 0 and 10 have no visible trigger)
ids(44, 'Lucky Star|Decider|Hot Streak|Top Rung|Beat Them All|On Fire|Regular|Fan|Veteran|Legend|'
        'Mystery|Cold Spell|So Close|Deep Freeze')
ids(93, 'A hidden award.|Be the strongest and break a tied vote.|Give 5 right answers in a row.|'
        'Reach the top of the prize chain.|Win the final against all 10 characters.|'
        'Give 15 right answers in a row.|Play 10 games.|Play 25 games.|Play 50 games.|Play 100 games.|'
        'Another hidden award.|Give 5 wrong answers in a row.|Fail one step from the top of the chain.|'
        'Give 10 wrong answers in a row.')
# 58-64: online wait ($0 moving marker), guest name, score upload texts, debug
ids(58, 'Please wait $0|Guest|Your score will be sent later.|-|Your score could not be sent.|Send your score?|Debug')
# 65-76: about page ($0-$2 app name, version, vendor; $3 = 116), menu rows and titles
ids(65, '$0 $1\n$2\n\n$3|About|Play|Continue|-|Records|Statistics|Reset records|Press any key|'
        'New game|Challenge $0|Options')
# 77-80: sound prompt with countdown $0 (odd: sound off; 77/78: one second)
for i in range(4):
    T[77 + i] = 'Sound on? Starting with%s sound in $0 second%s.' % ('out' * (1 - i % 2), 's' * (i > 1))
# 81-91: more games, overwrite save, main menu, storage warning, exit and reset questions
ids(81, 'Leave to look for more games?|More games|A new game replaces your saved game. Go on?')
ids(86, 'Main menu|Your progress could not be saved.|Exit the game?')
T[91] = 'Clear all records, awards and challenges?'
# 92: award page ($0 description, $1 currency sign, $2 reward)
T[92] = '$0\n\nReward: $1$2'
# 107-116: statistics labels; about text
ids(107, 'Finals won|Games lost|Win rate|Right answers|Wrong answers|Accuracy|Total banked|'
         'Best final|Challenges|A quiz show. Thanks for playing!')
# 117-144, 155-158, 174-176: online screens (some in 3 community variants); $0 = position,
# chosen rating, length limit
NEW, FAILED, OFF = 'No account found. Sign up?', 'Signing up did not work. You play offline for now.', 'You are playing offline.'
ids(117, '|'.join(['Welcome back,', NEW, NEW, 'Sign up', 'Name:', 'Password:', FAILED, FAILED, 'Online', 'Online',
                   'High scores', 'News', 'No news.', 'Rate this game', 'Game lobby', 'High scores',
                   'Could not load the scores.', 'Online now:', 'Could not load the news.', 'Rate this game',
                   'Thanks for your rating: $0', 'Could not send the rating.', 'No scores yet.', 'Sign up',
                   'Welcome', 'Play offline', OFF, OFF]))
ids(155, '|'.join(['Online', NEW, FAILED, OFF]))
ids(174, 'You are number $0.|You are not ranked yet.|Use at most $0 characters.')
# 145-154, 159-163, 164-173: rating rows (row r sends 10 - r), three community variants
ids(145, '|'.join('%d - %s' % (10 - i, w) for i, w in enumerate('Superb Excellent Great Good Fine OK Fair Weak Poor Awful'.split())))
ids(159, '5 - Superb|4 - Good|3 - OK|2 - Poor|1 - Awful')
ids(164, '|'.join('%d star%s' % (10 - i, 's' * (i < 9)) for i in range(10)))
# 178-206: round texts: intro, round $0, right/wrong, results, tie ($0 strongest), vote, leave,
# player out ($0), final intro/won ($0/$2 sign, $1 score, $3 total)/lost, avatar choice, round
# bank ($0 sign, $1 amount, $2 remark), results, skip/pause keys, CPU out ($0), challenge result
ids(178, 'Answer fast and bank before a wrong answer breaks the chain!|Round $0|Right! Bank or play on?|'
         'Right!|Wrong!|Time is up! Who helped the team?|A tie! $0, the strongest, decides who leaves.|'
         'Deciding vote|Vote a player off|Please leave the stage.|Game over|$0, you are voted off!|'
         'The final! Five questions each; a tie goes to sudden death.|Champion!|'
         'You won $0$1! Your total is now $2$3.|You lost the final. Well played!|Choose your contestant|-|'
         'You banked $0$1 this round. $2|Round results|Banked|Skip|Pause|Strongest|Weakest|'
         '$0 is voted off.|Your opponent wins the final.|Challenge complete!|Challenge failed.')


def make_texts():
    lines = [T.get(i, '-') for i in range(207)]  # '-' = id the code does not show
    out('EN.jutf8', P('>h6i', 3, 0, 207, 0, 207, 0, 207) + b''.join(map(utf, lines)))
    return lines


# ---------------------------------------------------------------- /params.bin
NAMES = 'Ada Alma Anya Ben Boris Bruno Cara Cleo Cora Dev Dino Duke Elin Ella Esme Finn Felix Ford ' \
        'Gina Greta Gwen Hugo Hal Hank Iris Isla Ivy Jake Joel Jude'.split()  # character c: 3c..3c+2
REMARKS = ['What a round!', 'Tough crowd tonight.', 'It was close.', 'Every answer counts.']
VOTES = ['You voted for me, so I voted for you.', 'Too many wrong answers.', 'You banked too little.',
         'Nothing personal.', 'You were too slow.', 'I play to win.']  # [0] only after mutual votes
# s (>0 replaces the clock), rounds, target, answer limit, wrong answers allowed, pass on target,
# fail on a bank below target, text ($0 currency sign)
CHALLENGES = [(60, 1, 1000, 0, 1, 1, 0, 'Bank $01000 in the first round.'),
              (45, 1, 500, 0, 0, 1, 0, 'Bank $0500 in the first round without a wrong answer.'),
              (0, 2, 2500, 0, 1, 0, 0, 'Bank $02500 in the second round.'),
              (90, 1, 600, 15, 1, 1, 1, 'Bank $0600 in one go, within 15 answers.')]


def make_params():
    # 8 players; 6 timed rounds (s) with reveal + vote (one out each), then the final (type 3)
    p = P('>bb7b7h7b7b', 8, 7, 1, 1, 1, 1, 1, 1, 3, 90, 85, 80, 75, 70, 60, -1, *[0] * 7, *[1] * 6, 0)
    # 8 rungs, 6 ladders: the k-th timed round uses base values * k
    p += P('>bb', 8, 6) + b''.join(P('>8i', *[v * k for v in (20, 50, 100, 200, 300, 450, 600, 1000)]) for k in range(1, 7))
    # CPU tables: [0] s per answer (> 0), [1] % right, [2+k] % to bank a streak of k+1 ([9] = 100)
    probs = [(7, 50, 5, 10, 20, 35, 50, 70, 85, 100, 100), (6, 62, 5, 15, 25, 40, 55, 70, 90, 100, 100),
             (5, 74, 0, 10, 20, 30, 45, 65, 85, 100, 100), (4, 85, 0, 5, 15, 25, 40, 60, 80, 100, 100)]
    p += bytes([4]) + b''.join(map(bytes, probs)) + bytes([30]) + b''.join(map(utf, NAMES))
    p += P('>11b', 10, 0, 1, 2, 3, 1, 2, -1, 0, 3, -1)   # table per character (-1 random)
    p += P('>11b', 10, 0, 1, 2, 0, -1, 1, 2, -1, 0, 1)   # votes by score/hits/misses (-1 random)
    for lst in (REMARKS, REMARKS[::-1], VOTES, REMARKS[2:] + REMARKS[:2]):  # the 4 message lists
        p += bytes([len(lst)]) + b''.join(map(utf, lst))
    out('params.bin', p + bytes([4]) + b''.join(P('>hhib???', *c[:7]) + utf(c[7]) for c in CHALLENGES))


# ---------------------------------------------------------------- question pack (/qp.cmp, /qp.c*)
QUESTIONS = """How many days are in a leap year?|366|365|364|360
What is the largest ocean on Earth?|Pacific|Atlantic|Indian|Arctic
How many sides does a hexagon have?|Six|Five|Seven|Eight
Which gas do plants use to make food from sunlight?|Carbon dioxide|Helium|Neon|Argon
Water freezes at how many degrees Celsius?|0|10|32|-10
Which planet is known as the Red Planet?|Mars|Venus|Saturn|Neptune
How many legs does a spider have?|Eight|Six|Ten|Twelve
What is the capital of France?|Paris|Lyon|Marseille|Nice
Which is the longest river in Africa?|Nile|Congo|Niger|Zambezi
How many minutes are in an hour?|60|100|30|90
What is the chemical symbol for gold?|Au|Ag|Go|Gd
Which is the largest mammal?|Blue whale|Elephant|Giraffe|Hippo
How many continents are there?|Seven|Five|Six|Eight
What is 7 times 8?|56|54|64|48
Which instrument has 88 keys?|Piano|Guitar|Violin|Flute
At sea level, water boils at how many degrees Celsius?|100|90|120|212
Which colour do you get by mixing blue and yellow?|Green|Purple|Orange|Brown
What is the hardest natural substance?|Diamond|Granite|Iron|Quartz
Which organ pumps blood around the body?|Heart|Liver|Lungs|Kidney
What is the capital of Japan?|Tokyo|Osaka|Kyoto|Nagoya
Which bird is a symbol of peace?|Dove|Eagle|Crow|Parrot
What is the square root of 81?|9|8|7|11
In which country are the pyramids of Giza?|Egypt|Mexico|Peru|Greece
How many strings does a violin have?|Four|Five|Six|Three
Which metal is liquid at room temperature?|Mercury|Lead|Tin|Zinc
What is the main language of Brazil?|Portuguese|Spanish|French|Italian
How many players does a football team field?|Eleven|Nine|Ten|Twelve
On which continent is Kenya?|Africa|Asia|Europe|South America
What is the smallest prime number?|2|1|3|5
What do caterpillars turn into?|Butterflies|Beetles|Spiders|Ants
Which star is closest to Earth?|The Sun|Sirius|Polaris|Vega
How many bones does an adult human have?|206|186|226|196
What is the capital of Italy?|Rome|Milan|Naples|Turin
Which ocean lies between Africa and Australia?|Indian|Pacific|Atlantic|Arctic
Which animal is called the king of the jungle?|Lion|Tiger|Bear|Wolf
What is the capital of Spain?|Madrid|Seville|Valencia|Bilbao
Which gas makes up most of the air?|Nitrogen|Oxygen|Carbon dioxide|Hydrogen
What is the largest desert in Africa?|Sahara|Kalahari|Namib|Gobi
Who put forward the theory of relativity?|Einstein|Newton|Darwin|Galileo
What is the capital of Canada?|Ottawa|Toronto|Vancouver|Montreal
Which root vegetable is orange?|Carrot|Potato|Onion|Pea
How many degrees are in a right angle?|90|45|180|60
Who wrote Romeo and Juliet?|Shakespeare|Dickens|Austen|Chaucer
In which sport do you score a try?|Rugby|Tennis|Golf|Cricket
How many sides does an octagon have?|Eight|Six|Ten|Twelve
What is the capital of Australia?|Canberra|Sydney|Melbourne|Perth
Which is the largest country by area?|Russia|Canada|China|Brazil
Which unit measures electric current?|Ampere|Volt|Watt|Ohm
Which month has the fewest days?|February|April|June|November
What is the largest organ of the human body?|Skin|Liver|Brain|Heart
Which of these metals does a magnet pull?|Iron|Copper|Gold|Silver
What is the capital of Germany?|Berlin|Munich|Hamburg|Cologne
Which part of a plant takes up water?|Roots|Leaves|Petals|Seeds
Which of these is a primary colour of light?|Red|Pink|Brown|Grey
Water freezes at how many degrees Fahrenheit?|32|0|12|50
What do we call animals that eat only plants?|Herbivores|Carnivores|Omnivores|Predators
Which bone protects the brain?|Skull|Spine|Ribs|Pelvis""".split('\n')  # question|right|wrong|wrong|wrong
# One table (planet, order from the Sun, mean diameter in km). Table question strings: s0 =
# answer column; kind 1: s1 suffix; kinds 2/3: s1 '<' (smallest wins) or '>', s2 sort column;
# kind 3: s3 suffix. '~d' in the question shows column d of the right row.
PLANETS = [r.split('|') for r in 'Mercury|1|4879 Venus|2|12104 Earth|3|12742 Mars|4|6779 Jupiter|5|139820 '
                                 'Saturn|6|116460 Uranus|7|50724 Neptune|8|49244'.split()]
TABLE_QS = [('Which planet is number ~2 from the Sun?', ['1']), ('About how wide is ~1?', ['3', ' km']),
            ('Which of these planets is the largest?', ['1', '>', '3']),
            ('Which of these planets is closest to the Sun?', ['1', '<', '2']),
            ('Which of these widths belongs to the planet farthest from the Sun?', ['3', '>', '2', ' km'])]


def make_questions():
    tok = lambda s: re.findall(r"[A-Za-z0-9']+|.", s)
    recs = [(0, q, [a], w) for q, a, *w in (q.split('|') for q in QUESTIONS)] + [(1, q, a[:1], a[1:]) for q, a in TABLE_QS]
    cells = [c for r in PLANETS for c in r]
    freq = Counter(t for s in [s for r in recs for s in [r[1]] + r[2] + r[3]] + cells for t in tok(s))
    words = sorted(freq, key=lambda t: (-freq[t], t))  # own dictionary; most used words get 1-byte codes
    index = {w: i for i, w in enumerate(words)}

    def enc(s):  # byte b in 1..191 = entry b-1; 0xC0|hi, lo = entry 191 + (hi << 8 | lo); 0 ends
        return b''.join(bytes([i + 1]) if i < 191 else P('>H', 0xC000 + i - 191) for i in map(index.get, tok(s))) + b'\0'

    def field(b):  # length byte is signed
        assert len(b) < 128
        return bytes([len(b)]) + b

    files, n = [bytearray()], [0, False]

    def emit(data, counted=0):  # a file ends after the field that takes its count over 6000
        if n[1]:
            files.append(bytearray())
        files[-1] += data
        n[0] += counted
        n[:] = [0, True] if n[0] > 6000 else [n[0], False]

    chars = ''.join(words)
    emit(P('>hh', len(words), len(chars)) + bytes(map(len, words)))
    for ch in chars:
        emit(P('>H', ord(ch)), 2)
    # 1 subgroup, 1 table, no extra bytes, 1 group, question count; one run of all questions
    emit(P('>bb?bhB', 1, 1, False, 1, len(recs), len(recs)))
    for flag, q, hdr, ans in recs:  # flag (0 plain, 1 table), label, header, answer count, answers
        f = [enc(q), b''.join(map(enc, hdr))] + [enc(a) for a in ans]
        emit(bytes([flag]) + field(f[0]) + field(f[1]) + bytes([len(ans)]) + b''.join(map(field, f[2:])), sum(map(len, f)))
    cells = list(map(enc, cells))
    emit(P('>HBB', len(cells), 3, len(PLANETS)) + b''.join(map(field, cells)), sum(map(len, cells)))
    for k, f in enumerate(files):
        out('qp.c%d' % k, bytes(f))
    out('qp.cmp', bytes([len(files)]))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    used = ''.join(make_texts() + NAMES + REMARKS + VOTES + [c[7] for c in CHALLENGES] + QUESTIONS)
    assert set(used) <= set(FONT_CHARS + '\n|'), set(used) - set(FONT_CHARS)
    make_font(); make_buttons(); make_lozenges(); make_split(); make_images(); make_midi()
    for n in range(10):
        make_avatar(n)
    make_params(); make_questions()

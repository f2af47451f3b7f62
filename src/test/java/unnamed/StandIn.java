package unnamed;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in score server, stubs/ScoreServer.java, started as its own process on a free
 * loopback port, with the app properties that point the game at it.
 */
final class StandIn {
    private final Process process;
    final int port;

    StandIn() throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // port 0: the server takes a free port and prints it
        process = new ProcessBuilder(java, "stubs/ScoreServer.java", "0").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String line = out.readLine();
        // The first line must announce "localhost:<port>". Otherwise the process is stopped and
        // start-up fails.
        if (line == null || !line.contains("localhost:")) {
            process.destroy();
            throw new IOException("stand-in did not start: " + line);
        }
        port = Integer.parseInt(line.replaceAll(".*localhost:(\\d+).*", "$1"));
        // Draining the output keeps the process from blocking on a full pipe. The thread is a
        // daemon so it never keeps the JVM alive.
        Thread log = new Thread(() -> {
            try {
                for (String l = out.readLine(); l != null; l = out.readLine()) {
                    System.out.println("[stand-in] " + l);
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        log.setDaemon(true);
        log.start();
    }

    /** The app properties of the shipped .jad with this community, user id and this server. */
    Map<String, String> properties(String community, String userId) {
        return properties(community, userId, "http://localhost:" + port + "/");
    }

    static Map<String, String> properties(String community, String userId, String entryPoint) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("MIDlet-Name", "Quiz Show");
        p.put("MIDlet-Version", "1.0.0");
        p.put("MIDlet-Vendor", "Unnamed");
        // community may be null, which HashMap accepts as a value.
        p.put("OPERATORCOMMUNITY", community);
        p.put("UNITYENTRYPOINT", entryPoint);
        p.put("UNITYUSERID", userId);
        p.put("UNITYDEVICEID", "1");
        p.put("UNITYGAMEID", "1");
        p.put("PCS-Game-Lobby-URI", entryPoint + "lobby?game=");
        p.put("PCS-Game-Main", "quizshow");
        return p;
    }

    /**
     * Sends one request as another phone of this user id would (strings and ints in order after
     * the command) and returns the first field of the answer.
     */
    int send(String userId, String command, Object... args) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        // Same common prefix as ScoreRequestTest.request, with this user id in place of "enc".
        out.writeInt(90001);
        out.writeUTF(userId);
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF("EN");
        out.writeInt(0);
        out.writeInt(1);
        out.writeUTF(command);
        for (Object arg : args) {
            if (arg instanceof Integer) {
                out.writeInt((Integer) arg);
            } else {
                out.writeUTF((String) arg);
            }
        }
        out.close();
        DataInputStream in = new DataInputStream(conn.getInputStream());
        // Skips the answer header (long, int, UTF, int); the next int is the first field.
        in.readLong();
        in.readInt();
        in.readUTF();
        in.readInt();
        int result = in.readInt();
        in.close();
        return result;
    }

    /** Stops (true) or continues the server process, so that requests wait unanswered meanwhile. */
    void suspend(boolean on) throws Exception {
        // Process.pid() is newer than the Java 8 API the tests compile against
        Object pid = Process.class.getMethod("pid").invoke(process);
        // SIGSTOP freezes the process without closing its socket, so new requests wait until
        // SIGCONT. This needs a Unix kill command.
        new ProcessBuilder("kill", on ? "-STOP" : "-CONT", pid.toString()).inheritIO().start().waitFor();
    }

    void stop() {
        process.destroy();
    }
}

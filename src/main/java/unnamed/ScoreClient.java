package unnamed;

/**
 * The online client: each request runs off the game thread and answers through the screen.
 */
public class ScoreClient {
    public void release() {
    }

    public void requestAccount(GameScreen listener) {
    }

    public void sendLogin(String name, String password, GameScreen listener) {
    }

    public void submitValue(int value, String comment, GameScreen listener) {
    }

    public void requestEntries(String name, int category, GameScreen listener) {
    }

    public void requestInfo(GameScreen listener) {
    }

    public void send(int score, String name, String details, GameScreen listener) {
    }
}

package com.belravio.communicator;

/**
 * Holds the session with the band.
 */
public class Communicator {
    private static Communicator instance;
    private final Session session = new Session();

    private Communicator() {
    }

    public static Communicator getInstance() {
        if (instance == null) {
            instance = new Communicator();
        }
        return instance;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Counts connection attempts. Each reset starts a new one.
     */
    public static class Session {
        private int attempt;

        public void reset() {
            attempt++;
        }

        public int getAttempt() {
            return attempt;
        }
    }
}

/*
 * Holds the session and connection generation pair as a value. Two instances are equal only when
 * both numbers match, and hashCode mixes both numbers, so equal pairs hash alike. For example, (1,
 * 2) hashes to 1 * 31 + 2 = 33. toString labels the pair CommandGenerations instead of using the
 * class name.
 */
package app.bluetooth;

/**
 * The session and connection generations a command write belongs to.
 */
public final class Command {
    public final long sessionGeneration;
    public final long connectionGeneration;

    public Command(long sessionGeneration, long connectionGeneration) {
        this.sessionGeneration = sessionGeneration;
        this.connectionGeneration = connectionGeneration;
    }

    public final long getSessionGeneration() {
        return sessionGeneration;
    }

    public final long getConnectionGeneration() {
        return connectionGeneration;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Command)) {
            return false;
        }
        Command that = (Command) other;
        return sessionGeneration == that.sessionGeneration && connectionGeneration == that.connectionGeneration;
    }

    public int hashCode() {
        return Long.hashCode(sessionGeneration) * 31 + Long.hashCode(connectionGeneration);
    }

    public String toString() {
        return "CommandGenerations(sessionGeneration=" + sessionGeneration + ", connectionGeneration=" + connectionGeneration + ")";
    }
}

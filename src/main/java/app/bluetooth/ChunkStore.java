package app.bluetooth;

/**
 * Chunk storage contract.
 */
public interface ChunkStore {
  /**
   * Stores the given bytes under the given id and returns whether this succeeded.
   */
  public abstract boolean storeChunk(long sessionGeneration, byte[] requestId);

  /**
   * Returns true if a chunk is stored under the given id.
   */
  public abstract boolean hasChunk(long sessionGeneration);

  /**
   * Removes what is stored under the given id.
   */
  public abstract void evict(long sessionGeneration);
}

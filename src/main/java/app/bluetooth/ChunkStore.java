package app.bluetooth;

/**
 * Chunk storage contract.
 */
public interface ChunkStore {
  /**
   * Stores the given bytes under the given id and returns whether this succeeded.
   */
  public abstract boolean storeChunk(long requestId, byte[] payload);

  /**
   * Returns true if a chunk is stored under the given id.
   */
  public abstract boolean hasChunk(long requestId);

  /**
   * Removes what is stored under the given id.
   */
  public abstract void evict(long requestId);
}

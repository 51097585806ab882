package unnamed;

/**
 * Told when a background job (file listing, upload, capture) fails.
 */
public interface EventListener {

	public void onError(Exception exception);
}

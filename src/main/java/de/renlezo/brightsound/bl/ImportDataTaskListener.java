package de.renlezo.brightsound.bl;

/**
 * Receives the outcome of ImportDataTask: the failure's exception, or completion.
 */
public interface ImportDataTaskListener {
	void importTaskFailed(Exception error);

	void importTaskFinished();
	
}

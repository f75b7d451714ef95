package melvotra.util;

/**
 * Asks the user a question with a set of answers.
 */
public interface IResponder<T> {
	/**
	 * @param defResponse the answer given when the user gives none
	 * @return the answer chosen
	 */
	T getResponse(String title, String message, T defResponse, T[] responses);
}

/*
 * Declares two callbacks that show and hide a progress indicator.
 */
package tw.edu.belmelin.act;

public interface HandleProgressbarInterface {
	public void showProgress();
	public void hideProgress();
}

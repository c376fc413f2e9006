package cz.dordelia.android.library.background;

/**
 * Resource identifiers.
 */
public final class R { //NOPMD

	private R() {}

	/**
	 * String resources.
	 */
	public final static class string { //NOPMD

		public final static int app_name = 2131492904;

		private string() {}

	}

}

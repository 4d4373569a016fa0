/*
 * MIDlet entry point. The first startApp builds the full-screen GameScreen, records the app
 * version, and reads app properties to set the buy-on-exit flag and the platform-specific purchase
 * URL, all in static fields.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class cod3le extends MIDlet {

	public static GameScreen canvas;
	public static String appVersion;

	static boolean urlConfigured = false;

	static boolean buyOnExit = false;

	static String buyUrl;

	static boolean exitPending = false;

	static SoundPlayer soundPlayer = new SoundPlayer();

	static SoundTracks soundTracks = new SoundTracks();
	
	static boolean firstStart = true;

	public cod3le() {
		soundPlayer.setTracks(soundTracks);
	}

	public final void startApp() throws MIDletStateChangeException {

		// startApp runs again whenever the MIDlet resumes from pause, so this guard keeps setup to
		// a single run.
		if (firstStart) {

			firstStart = false;

			canvas = new GameScreen(this);

			canvas.setFullScreenMode(true);

			appVersion = getAppProperty("MIDlet-Version");

			try {

				{
					String appKeyPrefix = "HandsOn_";

					String value = null;

					// A missing property becomes "NULL", which avoids calling toLowerCase on null
					// and never starts with "yes".
					if ((value = getAppProperty(appKeyPrefix + "BuyOnExit")) == null)
						value = "NULL";

					buyOnExit = value.toLowerCase().startsWith("yes");

					// 获取当前手机的平台类型

					String platformName = GameScreen.platforms[GameScreen.platformIndex];

					// The key is the prefix, the platform name, then "_URL", so each platform
					// reads its own link.
					buyUrl = getAppProperty(appKeyPrefix + platformName
							+ "_URL");

					// 如果没有配置对应的URL，则关闭购买功能
					if (buyUrl != null)
						urlConfigured = true;
					else
						buyOnExit = false;
				}

			} catch (Exception e) {
			}

		}

	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}

}

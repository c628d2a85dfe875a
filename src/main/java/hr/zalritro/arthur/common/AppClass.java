/*
 * Application object that loads the native library and registers CommonBase with ClassRegistry
 * when the class loads. onCreate then installs the native crash handler, publishes itself as the
 * static instance and reads both URL schemes from string resources. App calls markResumed and
 * markPaused from its resume and pause callbacks, and reads the schemes to route intent links.
 */
package hr.zalritro.arthur.common;

import android.app.Application;

import com.github.nativehandler.NativeCrashHandler;

import hr.zalritro.arthur.api.ClassRegistry;

public class AppClass extends Application {

  static {
    System.loadLibrary("Arthur");
  }

  static protected AppClass instance = null;

  static {
    ClassRegistry.register(CommonBase.class);
  }

  static public AppClass getInstance() {
    return instance;
  }

  protected EmptyMarker state;

  protected boolean resumed;
  protected long savedScreenId = 0;

  /**
   * Keeps this default until onCreate reads it from resources.
   */
  private String scheme = "gm";
  private String secondaryScheme = "";

  public final EmptyMarker getState() {
    return state;
  }

  public final void setSavedScreenId(final long savedScreenId) {
    this.savedScreenId = savedScreenId;
  }

  public final long getSavedScreenId() {
    return savedScreenId;
  }

  public final boolean isResumed() {
    return resumed;
  }

  public final void markResumed() {
    resumed = true;
  }

  public final void markPaused() {
    resumed = false;
  }

  public final String getScheme() {
    return scheme;
  }

  public final String getSecondaryScheme() {
    return secondaryScheme;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    new NativeCrashHandler().registerForNativeCrash(this);

    instance = this;

    scheme = getText(StringIds.SCHEME).toString();
    secondaryScheme = getText(StringIds.SECONDARY_SCHEME).toString();
  }
}

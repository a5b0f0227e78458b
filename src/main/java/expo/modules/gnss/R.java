package expo.modules.gnss;

public final class R {
  private R() {}
}

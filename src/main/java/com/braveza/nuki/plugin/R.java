package com.braveza.nuki.plugin;

public final class R {
  private R() {}

  public static final class xml {
    public static int locale_config = 0x7f120002;
    private xml() {}
  }
}

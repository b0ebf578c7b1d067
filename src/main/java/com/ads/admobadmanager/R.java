package com.ads.admobadmanager;

public final class R {
  private R() {}

  public static final class id {
    public static final int ad_advertiser = 2131230790;

    public static final int ad_app_icon = 2131230791;

    public static final int ad_body = 2131230792;

    public static final int ad_call_to_action = 2131230793;

    public static final int ad_container = 2131230794;

    public static final int ad_media = 2131230795;

    public static final int ad_price = 2131230796;

    public static final int ad_stars = 2131230797;

    public static final int ad_store = 2131230798;

    public static final int ad_title = 2131230799;

    private id() {}
  }

  public static final class layout {
    public static final int ad_unified = 2131427361;

    private layout() {}
  }

  public static final class style {
    public static final int AdAttribution = 2131689472;

    private style() {}
  }
}

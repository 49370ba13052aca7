/*
 * Maps a profile name to a token URL and a connect URL, fixed at construction and read through two
 * getters. The one-argument constructor matches exact, case-sensitive names and falls back to the
 * live pair. The two-argument constructor accepts only "stage" (any case) and fills a stage name
 * into URL templates; every other profile gets the live pair.
 */
package app.auth;

import java.util.Locale;

public class EndpointConfig {
  private String tokenUrl, connectUrl;
  String stage = "https://www.{stageName}/v1/oauth2/token";
  String stage2 = "https://www.{stageName}/connect";

  String stage133 = "https://www.stage2d0133.stage.paypal.com/v1/oauth2/token";
  String stage133blue = "https://www.stage2d0133.stage.paypal.com/connect";
  String stagingT24 = "https://api.test24.stage.paypal.com/v1/oauth2/token";
  String stagingT24blue = "https://www.test24.stage.paypal.com/connect";
  String live = "https://api.paypal.com/v1/oauth2/token";
  String liveBlue = "https://www.paypal.com/connect";
  String mock = "https://mock-api.example/v1/oauth2/token";
  String mockBlue = "https://www.paypal.com/signin/authorize";
  String sandbox = "https://www.sandbox.paypal.com/v1/oauth2/token";
  String sandboxBlue = "https://www.sandbox.paypal.com/connect";

  public EndpointConfig(String profile) {
    // Matching is case-sensitive: "sandbox" in lower case falls to the live pair. A null profile
    // throws NullPointerException from the switch.
    switch (profile) {
      case "Mock":
        tokenUrl = mock;
        connectUrl = mockBlue;
        break;
      case "Sandbox":
      // "Unknown" shares the sandbox pair rather than falling back to live.
      case "Unknown":
        tokenUrl = sandbox;
        connectUrl = sandboxBlue;
        break;
      case "Stage133":
        tokenUrl = stage133;
        connectUrl = stage133blue;
        break;
      case "StageT24":
        tokenUrl = stagingT24;
        connectUrl = stagingT24blue;
        break;
      default:
        tokenUrl = live;
        connectUrl = liveBlue;
        break;
    }
  }

  public EndpointConfig(String profile, String stageName) {
    // Locale.ENGLISH keeps lowercasing independent of the device locale, for example the Turkish
    // dotted and dotless i.
    switch (profile.toLowerCase(Locale.ENGLISH)) {
      case "stage":
        tokenUrl = stage.replace("{stageName}", stageName);
        connectUrl = stage2.replace("{stageName}", stageName);
        break;
      default:
        tokenUrl = live;
        connectUrl = liveBlue;
        break;
    }
  }

  public String getConnectUrl() {
    return connectUrl;
  }

  public String getTokenUrl() {
    return tokenUrl;
  }


}

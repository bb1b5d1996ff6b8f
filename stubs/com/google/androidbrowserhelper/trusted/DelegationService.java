/*
 * Stand-in for the android-browser-helper class of this name, which no registry here serves: a
 * Trusted Web Activity service whose default posting is the one TrustedWebActivityService gives,
 * with the verified browser's token kept in SharedPreferences.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityService;

public class DelegationService extends TrustedWebActivityService {
  private static final String TOKEN = "token";

  @Override
  public TokenStore getTokenStore() {
    SharedPreferences preferences = getSharedPreferences("delegation", MODE_PRIVATE);
    return new TokenStore() {
      @Override
      public void store(Token token) {
        preferences.edit().putString(TOKEN, token == null ? null
            : Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
      }

      @Override
      public Token load() {
        String saved = preferences.getString(TOKEN, null);
        return saved == null ? null : Token.deserialize(Base64.decode(saved, Base64.NO_WRAP));
      }
    };
  }
}

package com.dorlero.farfaria.views.modal;

import com.dorlero.farfaria.core.AuthenticationManager;

/**
 * Receives the credentials entered on a LoginContentView.
 */
public interface LoginListener {
  public void onLogin(LoginContentView source, AuthenticationManager.Credentials credentials);
}

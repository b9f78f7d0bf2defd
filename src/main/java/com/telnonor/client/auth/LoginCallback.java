/*
 * Receives the outcome of an external login: either the converted user or the error that stopped
 * it.
 */
package com.telnonor.client.auth;

import com.telnonor.client.interfaces.dtos.RegisterOrBindOpenUserDto;

/** 用于登录的回调方法 */
public interface LoginCallback {
	
	void onRecieveUser(RegisterOrBindOpenUserDto dto);
	
	
	void onError(Throwable t);

}

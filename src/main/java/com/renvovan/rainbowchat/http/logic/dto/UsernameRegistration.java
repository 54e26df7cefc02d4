/*
 * Adds a public username field to the inherited registration data.
 */
package com.renvovan.rainbowchat.http.logic.dto;

/**
 * 用户名注册对象封装。
 */
public class UsernameRegistration extends UserRegisterDTO
{
	public String username;
}

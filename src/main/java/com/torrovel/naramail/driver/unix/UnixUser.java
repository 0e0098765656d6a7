package com.torrovel.naramail.driver.unix;

import com.torrovel.naramail.driver.User;
import com.torrovel.naramail.driver.UserBean;

import java.io.IOException;

/**
 * 유닉스용
 * 사용자 관리 클래스
 */
public class UnixUser implements User {
	
	/**
	 * 기본 생성자
	 */
	public UnixUser() {}
	
	/**
	 * 사용자 검색
	 * @param idx ID
	 * @return 사용자 빈
	 * @exception IOException
	 */
	public UserBean get(String idx) throws IOException {
		// A new UserToPasswd is built per call, so no state is kept between lookups.
		UserToPasswd utp;
		
		utp = new UserToPasswd();
		return utp.getUser(idx);
	}
	
	/**
	 * 사용자 존재 검사
	 * @param idx ID
	 * @return 존재 여부
	 * @exception IOException
	 */
	public boolean exists(String idx) throws IOException {
		UserToPasswd utp;
		
		utp = new UserToPasswd();
		return utp.find(idx);
	}
	
}

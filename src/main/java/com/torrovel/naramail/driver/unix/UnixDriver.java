package com.torrovel.naramail.driver.unix;

import com.torrovel.naramail.driver.AuthManager;
import com.torrovel.naramail.driver.Driver;
import com.torrovel.naramail.driver.Mail;
import com.torrovel.naramail.driver.User;

import java.util.Properties;

/**
 * 유닉스
 * 드라이버 클래스
 * 
 */
public class UnixDriver implements Driver {
	
	/**
	 * The getters below report these as version 1.0.
	 */
	private final int majorVersion = 1;
	private final int minorVersion = 0;
	
	/**
	 * 메일정보 클래스 반환
	 * @param info 환경정보
	 * @return 메일정보 클래스
	 */
	public Mail getMail(Properties info) {
		// info is not used for mail or user objects; only getAuthManager passes it on.
		return new UnixMail();
	}
	
	/**
	 * 사용자관리 클래스 반환
	 * @param info 환경정보
	 * @return 사용자관리 클래스
	 */
	public User getUser(Properties info) {
		return new UnixUser();
	}
	
	/**
	 * 인증관리 클래스 반환
	 * @param info 환경정보
	 * @return 인증관리 클래스
	 */
	public AuthManager getAuthManager(Properties info) {
		return new UnixAuthManager(info);
	}
	
	/**
	 * 주 버전번호 반환
	 * @return 버전번호
	 */
	public int getMajorVersion() {
		return majorVersion;
	}
	
	/**
	 * 부 버전번호 반환
	 * @return 버전번호
	 */
	public int getMinorVersion() {
		return minorVersion;
	}
	
}

package com.torrovel.naramail.pop3;

import java.util.HashSet;

/**
 * POP3 세션id (메일 계정) 리스트
 *
 */
public class POP3SessionManager {
	/**
	 * Process-wide set of mailbox addresses with an open session, used to refuse a second
	 * concurrent login to the same account.
	 */
	private static POP3SessionManager instance;
	
	// 접속 중인 메일 계정
	private static HashSet connectMailAddresses;
	
	private POP3SessionManager() {
		init();
	}
	
	/**
	 * Synchronized so two threads cannot both see null and create two instances.
	 */
	public synchronized static POP3SessionManager getInstance() {
		if (instance == null) {
			instance = new POP3SessionManager();
		}
		return instance;
	}
	
	private void init() {
		connectMailAddresses = new HashSet();
	}
	
	/**
	 * @param mailAddress
	 * @return true 세션이 존재하지 않을 경우, false 세션이 이미 존재하는 경우.
	 */
	public synchronized boolean addUsername(String mailAddress) {
		// Returns false when the address is already present; callers treat that as a session
		// already open.
		return connectMailAddresses.add(mailAddress);
	}
	
	/**
	 * @param mailAddress
	 * @return true 삭제가 완료된 세션, false 해당 세션이 없는 경우.
	 */
	public synchronized boolean removeUsername(String mailAddress) {
		return connectMailAddresses.remove(mailAddress);
	}
}

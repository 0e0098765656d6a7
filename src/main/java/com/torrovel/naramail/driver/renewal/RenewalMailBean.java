package com.torrovel.naramail.driver.renewal;

import com.torrovel.naramail.driver.MailBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;

/**
 * A mail's file name, path, size and number, plus the flags that remove uses: deleted, new (a
 * mail/new file with no database row) and read.
 */
public class RenewalMailBean implements MailBean {

	private String name;

	private long size;

	private String path;

	private int number;

	private boolean deleted;

    private boolean newMail;

    private boolean readedMail;

    /**
     * A fresh bean counts as new mail unless setNewMail(false) is called.
     */
    public RenewalMailBean(){
        deleted = false;
        newMail = true;
        readedMail = false;
    }

    /**
     * 새 메일임을 설정
     */
    public void setNewMail(boolean newMail){
        this.newMail = newMail;
    }

    /**
     * 새 메일 임을 반환
     */
    public boolean isNewMail(){
        return newMail;
    }

    /**
     * 읽은 메일임을 설정
     */
    public void setReadedMail(boolean readedMail){
        this.readedMail = readedMail;
    }

    /**
     * 읽은 메일 임을 반환
     */
    public boolean isReadedMail(){
        return readedMail;
    }

    /**
     * 메일파일의 이름을 설정
     */
	public void setName(String name){
        this.name = name;
    }

    /**
     * 메일파일의 이름을 반환
     */
    public String getName(){
        return name;
    }

    /**
     * 메일 번호를 설정
     */
	public void setNo(int number){
        this.number = number;
    }

    /**
     * 메일 번호를 반환
     */
    public int getNo(){
        return number;
    }

    /**
     * 메일 크기를 설정
     */
    public void setSize(long size){
        this.size = size;
    }

    /**
     * 메일 크기 반환
     */
    public long size(){
        return size;
    }

    /**
     * 메일 파일 경로 설정
     */
	public void setPath(String path){
        this.path = path;
    }

    /**
     * 메일 파일 경로 반환
     */
    public String getPath(){
        return path;
    }

    /**
     * 메일 reader 반환
     */
    public Reader getReader() throws FileNotFoundException {
		File mail = new File(getPath());
        return new FileReader(mail);
    }

    /**
     * 메일의 삭제표시 설정
     */
    public void setDeleted(boolean deleted){
        this.deleted = deleted;
    }

    /** 
     * 메일이 삭제된 상태인지 반환
     */
	public boolean isDeleted(){
        return deleted;
    }

    /** 
     * 메일 파일을 이동
     */
	public boolean move(String path){
		File mail = new File(getPath());
		return mail.renameTo(new File(path));
    }

}

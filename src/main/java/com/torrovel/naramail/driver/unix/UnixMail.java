package com.torrovel.naramail.driver.unix;

import com.torrovel.naramail.driver.Mail;
import com.torrovel.naramail.driver.MailBean;
import com.torrovel.naramail.driver.UserBean;
import com.torrovel.naramail.queue.MailMessage;

import java.io.IOException;

/**
 * 유닉스용
 * 메일 클래스
 * 
 */
public class UnixMail implements Mail {
    
    private UserBean userbean;
    private UnixMailBean[] list;
    /**
     * size and count cover only mail not marked deleted.
     */
    private long size = 0;
    private int count = 0;
    
    public UnixMail() {}
    /**
     * 사용자 빈 설정
     * @param userbean 사용자빈
     */
    public void init(UserBean userbean) {
        this.userbean = userbean;
    }
    /**
     * 사용자 빈으로부터 메일필요 정보를 얻는다.
     */
    public void load() {
        // A missing or empty maildir leaves an empty array, so list() never returns null after
        // load.
        list = MailToMaildir.list(userbean);
        
        if(list != null) {
            this.count = list.length;
            this.size = 0;
            for(int i=0; i<this.count; i++) {
                this.size += list[i].size();
            }
        }
        else {
            this.list = new UnixMailBean[0];
            this.size = 0;
            this.count = 0;
        }
    }
    /**
     * 사용자 메일 전체 bytes 리턴
     * @return bytes
     */
    public long size() {
        return this.size;
    }
    
    /**
     * 총 메일 count
     * @return mail count
     */
    public int count() {
        return this.count;
    }
    
    /**
     * 인덱스에 해당하는 메일빈 리턴
     * @param no 메일 인덱스 넘버
     * @return 메일빈
     * @exception ArrayIndexOutOfBoundsException 
     */
    public MailBean get(int no)  throws ArrayIndexOutOfBoundsException {
        // Bounds use the full array, so deleted mail can still be fetched and count() may be below
        // the valid range.
        if (no<0 || no>=this.list.length)
            throw new ArrayIndexOutOfBoundsException(no);
        
        return this.list[no];
    }
    
    /**
     * 메일빈 전체 리턴
     * @return 메일빈 리스트
     */
    public MailBean[] list() {
        return this.list;
    }
    
    /**
     * 메일에 삭제체크
     * @param no 메일번호
     * @param deleted 삭제여부
     */
    public void setDeleted(int no, boolean deleted) {
        // Out-of-range numbers and unchanged flags are ignored, so totals never move twice.
        // Marking a 500-byte mail deleted lowers size by 500 and count by 1.
        if (no<0 || no>=this.list.length || this.list[no].isDeleted() == deleted)
            return;
        
        this.list[no].setDeleted(deleted);
        
        this.size += deleted ? -this.list[no].size() : this.list[no].size();
        this.count += deleted ? -1 : 1;
        
    }
    
    /**
     * 메일빈에서 삭제할 것들 실제 파일 삭제
     * @exception IOException 
     */
    public void remove() throws IOException
    {
        MailToMaildir.remove(this.list);
    }
    
    /**
     * 새 메일 입력
     * @param mailmsg 메일메시지
     * @exception IOException
     */
    public void store(MailMessage mailmsg) throws IOException
    {
        UnixMailBean mailbean;
        
        // Only name and path are set, because the file is moved straight into new.
        mailbean = new UnixMailBean();
        mailbean.setName(mailmsg.getName());
        mailbean.setPath(mailmsg.getPath());
        
        MailToMaildir.store(userbean, mailbean);
    }
}

package com.torrovel.naramail.smtp;

import com.torrovel.util.configuration.Configuration;

import java.io.IOException;

/**
 * Relay policy read from the smtp/relay and smtp/auth configuration. Only one of the three isRelay
 * checks can be true for a given mode string.
 */
public class Relay {
    private static final String MODE_ALL = "all";
    private static final String MODE_NONE = "node";
    private static final String MODE_SELECT = "select";
    
    /**
     * 어떤 Mode 냐.
     */
    private String mode;
    
    /**
     * relay.list 파일 위치.
     */
    private String filePath;
    
    private boolean auth;
    
    private boolean verify;
    
    private RelayReader reader;

    public Relay(Configuration conf) {
        // If the mode attribute is absent, the default string "node" is compared against the MODE
        // constants as it stands.
        mode    = conf.getChild("smtp").getChild("relay").getAttribute("mode","node");
        filePath= conf.getChild("smtp").getChild("relay").getAttribute("file","conf/relay.list");
        auth    = conf.getChild("smtp").getChild("auth").getAttributeAsBoolean("use", false);
        verify  = conf.getChild("smtp").getChild("auth").getAttributeAsBoolean("verify_identiry", false);
    }
    
    /**
     * Mode 가 all 인지.
     * @return 모두 relay 이면(리스트를 안본다.) true.
     */
    public boolean isRelayAll () {
        return mode.equals(MODE_ALL);
    }
    
    /**
     * Mode 가 none 인지.
     * @return 모두 relay 안함이면(리스트를 안본다.) true.
     */
    public boolean isRelayNone() {
        return mode.equals(MODE_NONE);
    }
    
    /**
     * Mode 가 relay list 인지.
     * @return relay file 을 읽어야 하면 true. 
     */
    public boolean isRelaySelect() {
        return mode.equals(MODE_SELECT);
    }

    /**
     * Relay 리스트가 설정된 IP 여도 무조건 인증을 할것인가? default 는 false.
     * @return 인증후 relay 한다면 true.
     */
    public boolean isAuth() {
        return auth;
    }

    /**
     * 계정 정보와 메일정보의 매치 확인.
     * @return 매치를 확인해야 하면 true.
     */
    public boolean isVerify() {
        return verify;
    }

    /**
     * A new RelayReader is built on every call, so edits to the list file apply to the next check
     * without a restart.
     */
    public boolean match(String ip) throws IOException {
        return new RelayReader(filePath).match(ip);
    }
    
}

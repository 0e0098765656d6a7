/*
 * Command-line entry point that queues one message. The constructor parses the sender, the
 * recipients and either message text or "-f" followed by a file name. If the shared handler is not
 * yet initialized, init reads conf/naramail.conf under the install directory, takes the maximum
 * mail size and the queue's inject and pid paths, and initializes the handler. inject then loads
 * the file when -f was given and passes sender, recipients and text to InjectHandler. Any failing
 * step prints a message and stops the run, and main reports the elapsed time.
 */
package com.torrovel.naramail.inject;

import com.torrovel.naramail.queue.QueueDirectory;
import com.torrovel.naramail.util.ConfigurationManager;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.FileTool;
import com.torrovel.util.StopWatch;
import com.torrovel.util.configuration.Configuration;
import com.torrovel.util.configuration.ConfigurationException;

import java.io.File;
import java.io.IOException;

public class Inject {
    private final static String NARAMAIL_ROOT_PATH = "/naramail"; // default
    private final static String CONFIGURATION_PATH = "conf/naramail.conf";
    
    private String          senderAddress;
    private String          recipients;
    private String          message;
    private String          filename;
    private boolean         fileFlag = false;
    private InjectHandler   injectHandler;

    public Inject(String[] args) {
        if (!argument(args)) {
            usage();
            return;
        }

        injectHandler = new InjectHandler();
        // The handler's initialized flag is static, so an earlier init in the same JVM skips
        // reading the configuration again; a failed init stops before anything is injected.
        if (!injectHandler.isInitialized() && !init())
            return;
            
        inject();
    }
    
    public void usage() {
        System.out.println("Usage: java -Dnaramail=naramail_install_path Inject from to [-f] data");
        System.out.println("       메일을 발송한다.");
        System.out.println("");
        System.out.println("       from - 보내는 사람의 메일 주소");
        System.out.println("       to   - 받는 사람의 메일 주소");
        System.out.println("       -f data - 메일 파일명");
        System.out.println("          data - 메일 내용(스트림)");
        System.out.println("       -D 환경변수 입력");
        System.out.println("          naramail - naramail 설치 디렉토리 경로");
    }
    
    public boolean init() {
        Configuration configuration = null;
        try {
            ConfigurationManager configurationManager =
            new ConfigurationManager();

            // An unset or empty property falls back to the default, and with -Dnaramail=/opt/nm
            // the file read is /opt/nm/conf/naramail.conf.
            String installPath = System.getProperty("naramail", "");
            if (installPath.length() == 0)
                installPath = NARAMAIL_ROOT_PATH;

            configuration = configurationManager.getConfiguration(
            installPath + File.separator + CONFIGURATION_PATH);
            
            // The max attribute of smtp/mailsize, or 0 when it is absent, which InjectWriter
            // treats as no size limit.
            long maxMailSize = configuration.getChild("smtp")
                                                .getChild("mailsize")
                                                .getAttributeAsLong("max", 0L);

            QueueDirectory queue = new QueueDirectory(configuration);
            injectHandler.init(queue.inject.getPath(), queue.pid.getPath(), maxMailSize);
        } catch (ConfigurationException ce) {
            System.err.println("unable to initialize configuration: " + ExceUtil.print(ce));
            return false;
        }
        return true;
    }
    
    public boolean argument(String[] args) {
        // At least a sender, a recipient and one data argument are needed, as in "a@x b@y hello"
        // or "a@x b@y -f msg.txt".
        if (args.length < 3) {
            usage();
            return false;
        }
        
        senderAddress = args[0];
        recipients = args[1];
        
        // Every argument after "-f" goes to filename and every other one replaces message, so the
        // last one wins; with -f the file's text is the message.
        for (int i=2; i < args.length; i++) {
            if (fileFlag)
                filename = args[i];
            else {
                if (args[i].equals("-f"))
                    fileFlag = true;
                else
                    message = args[i];
            }
            
        }
        return true;
    }
    
    public boolean inject() {
        // Without -f the message is the argument text itself; with -f, a null from FileTool.load
        // is reported as a read failure and nothing is injected.
        if (fileFlag && (message = FileTool.load(filename)) == null) {
            System.err.println("unable to read: " + filename);
            return false;
        }

        try {
            // Recipients go on as one space-separated string, and the handler splits them.
            injectHandler.inject(senderAddress, recipients, message);
        } catch (IOException ioe) {
            System.err.println("unable to inject: " + ioe);
            return false;
        }
        
        return true;
    }
    
    public static void main(String[] args) {
        StopWatch sw = new StopWatch();
        sw.start();
        
        new Inject(args);
        
        sw.stop();
        System.out.println("time: " + sw);
    }
}

/*
 * Top-level mail server daemon. start() calls init(), which loads conf/naramail.conf, creates the
 * logger and the shared NaramailEnvironment, then the analysis log, domain list, storage driver
 * and mail queue. init() then builds the list of service daemons and the terminal from the same
 * configuration, logger, environment and queue. A background thread starts every listed daemon in
 * order and then the terminal. stop() clears the operation flag, stops each daemon, stops the
 * terminal and interrupts that thread.
 */
package com.torrovel.naramail.server;

import com.torrovel.io.ConsoleChannel;
import com.torrovel.naramail.auth.PopBeforeSmtpDaemon;
import com.torrovel.naramail.bin.Console;
import com.torrovel.naramail.domain.DomainList;
import com.torrovel.naramail.driver.DriverManager;
import com.torrovel.naramail.local.LocalDaemon;
import com.torrovel.naramail.pop3.POP3Daemon;
import com.torrovel.naramail.queue.CleanDaemon;
import com.torrovel.naramail.queue.InsertDaemon;
import com.torrovel.naramail.queue.MailQueue;
import com.torrovel.naramail.queue.QueueScan;
import com.torrovel.naramail.queue.SendDaemon;
import com.torrovel.naramail.remote.DeliverySMTPDaemon;
import com.torrovel.naramail.smtp.ReceiveSMTPDaemon;
import com.torrovel.naramail.terminal.TerminalDaemon;
import com.torrovel.naramail.util.AnalysisLog;
import com.torrovel.naramail.util.ConfigurationManager;
import com.torrovel.naramail.util.LogMaker;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.configuration.Configuration;
import com.torrovel.util.configuration.ConfigurationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

public class NaramailServer implements Daemon
{
	private final String CONFIGURATION_FILE = "conf/naramail.conf";

	private Configuration configuration;
	private Logger log;
	private Thread server = null;
	private ConsoleChannel consoleChannel;
	private ArrayList processList;
	private boolean operation = false;
	private Console console;
	private String name;
	private DomainList domainList;
	private NaramailEnvironment environment;
	private MailQueue mailQueue;
	private TerminalDaemon terminal;

	public NaramailServer()
	{
		setName("[BeehiveServer]");
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Only checked failures from loading the configuration, the logger or the four init steps
	 * return false. The daemon list and terminal are built after the try, once those steps have
	 * succeeded.
	 */
	public boolean init()
	{
		try
		{
			ConfigurationManager configurationManager =
					new ConfigurationManager();
			configuration = configurationManager.
					getConfiguration(CONFIGURATION_FILE);
			log = new LogMaker().getLog(configuration);
			environment = new NaramailEnvironment(configuration, log);

			// Order matters: initDriver reads the domain from the domain list, and initMailQueue
			// passes the analysis log to the queue.
			initAnalysisLog();
			initDomainList();
			initDriver();
			initMailQueue();
		}
		catch(ConfigurationException ce)
		{
			System.err.println(new StringBuffer("warning: unable to "
					 + "configuration initialize: ").append(ExceUtil.print(ce)).
					 			toString());
			return false;
		}
		catch(IOException ioe)
		{
			System.err.println(new StringBuffer("warning: unable to "
					 + "log initialize:").append(ExceUtil.print(ioe)).
					 			toString());
			return false;
		}
		initServiceProcess();
		initTerminal();
		return true;
	}

	private void initAnalysisLog() throws IOException
	{
		environment.setAnalysisLog(new AnalysisLog(configuration));
	}

	// 도메인 초기화
	private void initDomainList() throws ConfigurationException
	{
		DomainList domainList = new DomainList(log, configuration.
				getChild("server").getChild("domainfile").getValue());
		domainList.setMultiDomain(configuration.
				getChild("server").getChild("multidomain").
						getValueAsBoolean());
		domainList.setDomain(configuration.getChild("server").
				getChild("domain").getValue());

		environment.setDomainList(domainList);
	}

	private void initDriver() throws IOException, ConfigurationException
	{
		String url = configuration.getChild("driver").getChild("url").
				getValue();
		Properties info = new Properties();

		Configuration[] cfs = configuration.getChild("driver").getChildren();
		if(cfs != null && cfs.length != 0)
		{
			for(int i = 0; i < cfs.length; i ++)
			{
				info.put(cfs[i].getAttribute("name", ""),
						cfs[i].getAttribute("value", ""));
			}
		}

		// The domain is put after the loop, so it overrides any driver property named domain.
		info.put("domain", environment.getDomainList().getDomain());
		DriverManager dm = new DriverManager(url, info);
		environment.setUser(dm.getUserInst());
		// The auth manager is set only when pop-before-smtp runs, which defaults to off; otherwise
		// getAuthManager keeps returning null.
		if(configuration.getChild("pop-before-smtp").
				getChild("run").getValueAsBoolean(false) == true)
		{
			environment.setAuthManager(dm.getAuthManager());
		}

		// uid and gid are read from the driver properties and default to 100. A non-numeric value
		// throws NumberFormatException out of init.
		environment.setUID(Integer.parseInt(info.getProperty("uid", "100")));
		environment.setGID(Integer.parseInt(info.getProperty("gid", "100")));
	}

	private void initMailQueue() throws IOException, ConfigurationException
	{
		mailQueue = new MailQueue(configuration, log, environment.
				getAnalysisLog());
		// The queue directory is checked before QueueScan.distribute is called for the local lock
		// and then for the remote lock.
		mailQueue.getQueueDirectory().checkQueueDirectory();
		QueueScan scan = new QueueScan(log, environment, mailQueue);
		scan.distribute(mailQueue.getQueueDirectory().localLock);
		scan.distribute(mailQueue.getQueueDirectory().remoteLock);
	}

	private boolean initServiceProcess()
	{
		processList = new ArrayList();

		// The four queue daemons are added when either SMTP receiving or remote delivery runs, and
		// both default to on. Example: smtp run false with remote run true gives insert, send,
		// local, clean and the delivery daemon, but no receiver.
		if(configuration.getChild("smtp").getChild("run").
				getValueAsBoolean(true) == true ||
				configuration.getChild("remote").getChild("run").
				getValueAsBoolean(true) == true)
		{
			InsertDaemon insert = new InsertDaemon(configuration, log,
					environment, mailQueue);
			processList.add(insert);

			SendDaemon send = new SendDaemon(configuration, log,
					environment, mailQueue);
			processList.add(send);

			LocalDaemon local = new LocalDaemon(configuration, log,
					environment, mailQueue);
			processList.add(local);

			CleanDaemon clean = new CleanDaemon(configuration, log,
					mailQueue);
			processList.add(clean);
		}

		if(configuration.getChild("smtp").getChild("run").
				getValueAsBoolean(true) == true)
		{
			ReceiveSMTPDaemon smtp = new ReceiveSMTPDaemon(configuration, log,
					environment, mailQueue);
			processList.add(smtp);
		}

		if(configuration.getChild("remote").getChild("run").
				getValueAsBoolean(true) == true)
		{
			DeliverySMTPDaemon remote = new DeliverySMTPDaemon(configuration,
					log, environment, mailQueue);

			processList.add(remote);
		}

		// pop3 defaults to on and pop-before-smtp to off. The order of additions here is the order
		// in which the daemons are started and stopped.
		if(configuration.getChild("pop3").getChild("run").
				getValueAsBoolean(true) == true)
		{
			POP3Daemon pop3 = new POP3Daemon(configuration, log, environment);
			processList.add(pop3);
		}

		if(configuration.getChild("pop-before-smtp").getChild("run").
				getValueAsBoolean(false) == true)
		{
			PopBeforeSmtpDaemon popBeforeSmtp = new PopBeforeSmtpDaemon(
					configuration, log, environment);
			processList.add(popBeforeSmtp);
		}

		return true;
	}

	private void initTerminal()
	{
		terminal = new TerminalDaemon(configuration, log, processList);
	}

	private void closeTerminal()
	{
		terminal.stop();
	}

	/**
	 * Synchronized with stop so only one server thread is ever created; calling start again while
	 * running does nothing.
	 */
	public void start()
	{
		synchronized(this)
		{
			if(server == null)
			{
				// Operation is set before init and cleared again when init fails.
				setOperation(true);
				if(init() == false)
				{
					setOperation(false);
					return;
				}
				server = new Thread(this);
				server.start();
				log.warning(new StringBuffer(getName()).append("start").
						toString());
			}
		}
	}

	public void stop()
	{
		synchronized(this)
		{
			if(server != null)
			{
				// Service daemons are stopped in the same list order in which they were started,
				// and the terminal is stopped after them.
				setOperation(false);
				stopServiceProcess();
				closeTerminal();
				server.interrupt();
				server = null;
				log.warning(new StringBuffer(getName()).append("stop").
						toString());
			}
		}
	}

	public boolean isOperation()
	{
		return operation;
	}

	public void setOperation(boolean operation)
	{
		this.operation = operation;
	}

	/**
	 * Runs on the server thread; an InterruptedException from runServer is only logged, and the
	 * thread then ends.
	 */
	public void run()
	{
		try
		{
			runServer();
		}
		catch(InterruptedException ie)
		{
			log.warning(new StringBuffer(getName()).
					append("stop interrupted:").append(ie).
							toString());
		}
	}

	public String state()
	{
		if(isOperation() == true)
		{
			return "OK";
		}
		else
		{
			return "WAIT";
		}
	}

	private void runServer() throws InterruptedException
	{
		startServiceProcess();
		// The terminal is started only after every service daemon's start call has returned.
		terminal.start();
	}

	private void startServiceProcess()
	{
		Iterator list = processList.iterator();
		while(list.hasNext() == true)
		{
			Daemon process = (Daemon)list.next();
			process.start();
		}
	}

	private void stopServiceProcess()
	{
		// Guards against a daemon list that was never built.
		if(processList == null)
		{
			return;
		}
		Iterator list = processList.iterator();
		while(list.hasNext() == true)
		{
			Daemon process = (Daemon)list.next();
			process.stop();
		}
	}
}

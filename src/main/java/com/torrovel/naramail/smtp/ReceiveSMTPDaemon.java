/*
 * Accepts SMTP connections on the configured port, default SMTP.PORT. Each connection is handed to
 * a thread pool as a ReceiveSMTPHandler sharing the environment, mail queue and one ReceiveState.
 * init builds the receive state, the pool and the server socket in that order. start runs init and
 * then loops accepting on its own thread while the volatile operation flag is set. stop ends that
 * loop.
 */
package com.torrovel.naramail.smtp;

import com.torrovel.naramail.inject.InjectState;
import com.torrovel.naramail.mailet.SMTP;
import com.torrovel.naramail.pool.thread.ThreadPoolManager;
import com.torrovel.naramail.queue.MailQueue;
import com.torrovel.naramail.server.Daemon;
import com.torrovel.naramail.server.NaramailEnvironment;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.configuration.Configuration;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

public class ReceiveSMTPDaemon implements Daemon
{
	private Configuration configuration;
	private Logger log;
	private ServerSocket daemonSSocket;
	private ThreadPoolManager pool;
	private Thread server = null;
	private volatile boolean operation = false;
	private String name;
	private NaramailEnvironment environment;
	private MailQueue mailQueue;
	private int maxThreadCount;
	private ReceiveState state;

	public ReceiveSMTPDaemon(Configuration configuration, Logger log,
			NaramailEnvironment environment, MailQueue mailQueue)
	{
		this.configuration = configuration;
		this.log = log;
		this.environment = environment;
		this.mailQueue = mailQueue;
		setName("[ReceiveSMTPDaemon]");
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
	 * Any IOException, such as a port already in use, returns false and start leaves the daemon
	 * stopped. A state and pool built before a socket failure stay assigned.
	 */
	public boolean init()
	{
		try
		{
			initReceiveState();
			initPool();
			initServerSocket();
		}
		catch(IOException ioe)
		{
			getLog().warning(new StringBuffer(getName()).
					append("unable to initialize").append("\n").
							append(ExceUtil.print(ioe)).toString());
			return false;
		}

		return true;
	}

	public void initReceiveState()
	{
		state = new ReceiveState(configuration);
		state.setRelay(new Relay(configuration));
		state.setSpamFilter(new SpamFilter(configuration));

		// The inject state shares the queue's inject and pid paths and the receive state's size
		// limit, so initReceiveState must run after state is built.
		InjectState injectState = new InjectState(mailQueue.getQueueDirectory().
				inject.getPath(), mailQueue.getQueueDirectory().
					pid.getPath(), state.getMaxMailSize());
		state.setInjectState(injectState);
	}

	private void initPool()
	{
		// Pool size comes from the max attribute of smtp/thread, default 16.
		maxThreadCount = configuration.getChild("smtp").getChild("thread").
					getAttributeAsInteger("max", 16);
		pool = new ThreadPoolManager(maxThreadCount);
	}

	private void initServerSocket() throws IOException
	{
		int port = configuration.getChild("smtp").getChild("port").
				getValueAsInteger(SMTP.PORT);
		daemonSSocket = new ServerSocket(port);
	}

	public void start()
	{
		synchronized(this)
		{
			if(server == null)
			{
				// Operation is set only after init succeeds, so a failed init leaves it false.
				if(init() == false)
				{
					return;
				}
				setOperation(true);
				server = new Thread(this);
				server.start();
				getLog().warning(new StringBuffer(getName()).
						append("start").toString());
			}
		}
	}

	public void stop()
	{
		synchronized(this)
		{
			if(server != null)
			{
				setOperation(false);
				closeDaemonSocket();
				closePool();
				server.interrupt();
				server = null;
				getLog().warning(new StringBuffer(getName()).
						append("stop").toString());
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

	public Logger getLog()
	{
		return log;
	}

	public String state()
	{
		StringBuffer buffer = new StringBuffer();
		if(server != null)
		{
			// Example: getProcessCount returning 5 with the default maximum gives "5/16 thread
			// running".
			buffer.append(pool.getProcessCount());
			buffer.append("/");
			buffer.append(maxThreadCount);
			buffer.append(" thread running");
		}
		else
		{
			buffer.append("WAIT");
		}
		return buffer.toString();
	}

	public void run()
	{
		try
		{
			// After stop clears the flag and closes the socket, the blocked accept throws. The
			// failure is logged and the loop exits, then the pool is waited on again.
			while(isOperation() == true)
			{
				runSMTPServer();
			}
			closePool();
		}
		catch(InterruptedException ie)
		{
			getLog().warning(new StringBuffer(getName()).
					append("stop interrupted").append("\n")
						.append(ExceUtil.print(ie)).toString());
		}
	}

	private void runSMTPServer() throws InterruptedException
	{
		try
		{
			Socket socket = daemonSSocket.accept();
			// Connections over the limit are closed right after accept, without any SMTP reply.
			if(isMaxThreadRunning() == true)
			{
				socket.close();
				socket = null;
				return;
			}
			pool.addRequest(new ReceiveSMTPHandler(getLog(), environment,
				mailQueue, state, socket));
		}
		catch(IOException ioe)
		{
			getLog().info(new StringBuffer(getName()).
					append("unable to accept").append("\n").
						append(ExceUtil.print(ioe)).toString());
		}
	}

	private void closeDaemonSocket()
	{
		try
		{
			if(daemonSSocket != null)
			{
				daemonSSocket.close();
			}
		}
		catch(IOException ioe)
		{
			getLog().finer(new StringBuffer(getName()).
					append("unable to close the server socket").
							append("\n").append(ioe).toString());
		}
		finally
		{
			// Nulled in finally so a later close call skips the socket even when this close
			// failed.
			daemonSSocket = null;
		}
	}

	private void closePool()
	{
		try
		{
			// An interrupt during the wait is swallowed, so both stop and run carry on.
			pool.waitForAll(true);
		}
		catch(InterruptedException e)
		{
		}
	}

	private boolean isMaxThreadRunning()
	{
		// The limit is twice the pool size: with the default 16, connections are refused once
		// getProcessCount reaches 32.
		if((maxThreadCount * 2) <= pool.getProcessCount())
		{
			return true;
		}
		return false;
	}
}

/*
 * Runs a plain TCP server on port 8080 that streams the application's current match state as
 * one-line XML to each connected client. startServer launches a listener thread and blocks until
 * that thread has either opened the ServerSocket or recorded an error. stopServer closes the
 * socket, which makes the blocked accept fail and ends the listener thread. Each accepted
 * connection gets its own thread that sends the state, then waits on the ApplicationEx instance's
 * monitor and sends again each time that monitor is notified. Observers hear about start and stop
 * through onServerStateChanged.
 */
package com.alrirel.badmintonumpire;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatchServer
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MatchServer.class);

	private ServerSocket mServerSocket = null;
	private String mErrorMsg = "";
	private String mIpAddress = "";

	public MatchServer()
	{
	}

	/*
		This method will wait until server thread is up or error has occurred
	 */
	public boolean startServer()
	{
		// The listener thread can call notify only while holding this same lock, and wait releases
		// it, so the notification cannot arrive before startServer begins waiting. If a socket
		// already exists, nothing is started and true is returned.
		synchronized (this)
		{
			if (mServerSocket == null)
			{
				Thread socketServerThread = new Thread(new SocketServerThread());
				socketServerThread.start();
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					LOGGER.warn("Exception occurred when starting server. " + e.getLocalizedMessage(), e);
				}
			}
		}
		return mServerSocket != null;
	}

	public void stopServer()
	{
		if (mServerSocket != null)
		{
			try
			{
				// Closing the socket makes the pending accept in the listener thread throw, which
				// ends its loop.
				mServerSocket.close();
				mServerSocket = null;
				synchronized (observers)
				{
					for (MatchServerObserver observer : observers)
					{
						observer.onServerStateChanged(false);
					}
				}
			}
			catch (IOException e)
			{
				LOGGER.warn("Exception occurred when stopping server. " + e.getLocalizedMessage(), e);
			}
		}
	}

	public boolean isServerStarted()
	{
		return (mServerSocket != null);
	}

	private final List<MatchServerObserver> observers = new ArrayList<>();

	public void addObserver(MatchServerObserver observer)
	{
		synchronized (observers)
		{
			observers.add(observer);
		}
	}

	public void removeObserver(MatchServerObserver observer)
	{
		synchronized (observers)
		{
			observers.remove(observer);
		}
	}

	public String getErrorMsg()
	{
		String msg = "";
		synchronized (this)
		{
			// The copy is taken under the same lock the listener thread holds when writing the
			// message.
			msg = new String(mErrorMsg);
		}
		return msg;
	}

	public String getIpAddress()
	{
		return mIpAddress;
	}

	private class SocketServerThread implements Runnable
	{
		static final int serverPort = 8080;


		@Override
		public void run()
		{

			InetAddress inetAddress = Utils.findIpAddress();
			try
			{
				if (inetAddress != null)
				{
					// create ServerSocket using specified port
					mServerSocket = new ServerSocket(serverPort, 100, inetAddress);

					LOGGER.info("Server created. IP: " + inetAddress.getHostAddress() + ", port: " + serverPort);
				}
				else
				{
					synchronized (MatchServer.this)
					{
						mErrorMsg = ApplicationEx.getInstance().getString(R.string.failed_find_ip);
					}
					LOGGER.warn("Failed to create server. Error: failed to find device IP address");
					return;
				}
			}
			catch (IOException e)
			{
				synchronized (MatchServer.this)
				{
					mErrorMsg = e.getLocalizedMessage();
				}
				LOGGER.warn("Failed to create server. Error: " + e.getLocalizedMessage());
				return;
			}
			finally
			{
				// Runs on success and on both failure paths, so startServer is always woken; the
				// IP stays empty when no address was found.
				synchronized (MatchServer.this)
				{
					mIpAddress = (inetAddress == null ? "" : inetAddress.getHostAddress());
					MatchServer.this.notify();
				}
			}

			synchronized (observers)
			{
				for (MatchServerObserver observer : observers)
				{
					observer.onServerStateChanged(true);
				}
			}

			// A stopServer and startServer may replace the field before this thread ends.
			ServerSocket serverSocket = mServerSocket;
			try
			{
				while (mServerSocket != null)
				{
					// block the call until connection is created and return Socket object
					Socket socket = mServerSocket.accept();

					LOGGER.info("New connection received");
					Thread socketServerReplyThread = new Thread(new SocketServerReplyThread(socket));
					socketServerReplyThread.start();
				}
			}
			catch (IOException e)
			{
				LOGGER.warn("Error occurred while waiting for connections. " + e.getLocalizedMessage());
			}

			synchronized (observers)
			{
				for (MatchServerObserver observer : observers)
				{
					observer.onServerStateChanged(false);
				}
			}
			// Clears the field only if it still points at this thread's socket, leaving a newer
			// server untouched.
			if (mServerSocket == serverSocket)
			{
				mServerSocket = null;
			}
		}

	}

	private class SocketServerReplyThread implements Runnable
	{

		private Socket clientSocket;

		SocketServerReplyThread(Socket socket)
		{
			clientSocket = socket;
		}

		@Override
		public void run()
		{
			try
			{
				PrintStream out = new PrintStream(clientSocket.getOutputStream(), true);

				// PrintStream keeps write failures to itself; checkError reports them once the
				// client has gone.
				while (!clientSocket.isInputShutdown() && !out.checkError())
				{
					synchronized (ApplicationEx.getInstance())
					{
						sendMatchState(out);

						// Wait until a update occurred
						try
						{
							// Blocks until another thread calls notify or notifyAll on the
							// ApplicationEx instance. wait releases that lock meanwhile, so other
							// threads can update the match state.
							ApplicationEx.getInstance().wait();
						}
						catch (InterruptedException e)
						{
							LOGGER.info("Run: wait on ApplicationEx interrupted " + e.getLocalizedMessage(), e);
						}
					}
				}
				clientSocket.close();
			}
			catch (IOException e)
			{
				LOGGER.warn("Exception occurred in run loop. " + e.getLocalizedMessage(), e);
			}
		}

		private void sendMatchState(PrintStream out) {
			if (ApplicationEx.getInstance().mCurrentMatchState != null)
			{
				// A null XML string sends nothing, but the thread still goes on to wait for the
				// next notification.
				String xmlString = ApplicationEx.getInstance().mCurrentMatchState.toXmlString();
				if (xmlString != null)
				{
					LOGGER.info("sendMatchState TIME: " + (new SimpleDateFormat("HH:mm:ss")).format(Calendar.getInstance().getTime()));
					out.println(xmlString.replaceAll("\n|\r", ""));		// there shouldn't be EOL in XML. Xml must be in one line
					out.flush();
				}
			}
		}
	}


	public interface MatchServerObserver
	{
		void onServerStateChanged(boolean started);
	}
}

/*
 * Keeps a line-based text connection to the session service at
 * Configuration.sessionHost/sessionPort and uses it to create, permit, revoke and destroy
 * sessions. Each outgoing request is queued in fifo and written by request(), and the caller then
 * blocks in confirmation(). The reader thread in run() hands each reply line to the oldest pending
 * request, and dispatches unsolicited "terminated", "empty" and "callme" lines as reflective
 * AuthRecord calls on the shared static jobQueue. taskEvent() later runs those calls under the
 * terminal lock. Successful permits, revokes and destroys are mirrored into DeviceManager.sidTbl
 * and forwarded to the registered DeviceManager.
 */
package auth.utauthd;

import auth.protocol.Protocol;
import auth.sdk.JobQueue;
import auth.sdk.JobQueueEntry;
import auth.sdk.Log;
import auth.sdk.Task;
import auth.sdk.TaskListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public final class SessionManager extends DaemonManager implements 
	Runnable ,TaskListener {
	/**
	 * Pending request tables in the order their lines were written, so the head is the request
	 * whose reply arrives next; each holds "message", "thread" and "done", an optional "sid", and
	 * "result" once answered.
	 */
	private Vector fifo = new Vector();

	/**
	 * Used only to number reader thread names; it is static and is incremented without a lock.
	 */
	private static int smcount = 0;

	private AuthRecord authRecord = null;

	/**
	 * Resolved once in the static block and passed with an argument array to jobQueue.submit, so
	 * AuthRecord calls run on the queue rather than on the reader thread.
	 */
	private static Method m_terminate = null;
	private static Method m_send = null;
    private static JobQueue jobQueue = null;
    /**
     * Key under which the DeviceManager is looked up in the DaemonManager registry.
     */
    private static String devMgrId = DeviceManager.getDefaultId();

  
    /**
     * Guards the check-and-set of utauthd.attachInProgress so that only one caller at a time
     * starts an attach.
     */
    private static Object monitor = new Object();

	static { 
        Log.debug("Initializing Terminator");
        // If either reflective lookup fails the process exits with status 1, so later submits can
        // rely on both Method fields being set.
        try { 
            jobQueue = new JobQueue("Terminator");
            m_terminate = AuthRecord.class
                            .getMethod("terminate",new Class[] { Integer.TYPE,
                                    Boolean.TYPE});  
            m_send = AuthRecord.class
                            .getMethod("send",new Class[] {String.class,
                                    Hashtable.class});  
        }  
        catch(NoSuchMethodException e) { 
            Log.configError("Cannot get AuthRecord.terminate method"+e);
            System.exit(1);
        }
        Log.debug("Terminator Initialized");
    }



	/**
	 * Instances built with a null address serve only as job listeners for the queue; they are
	 * never connected.
	 */
	private SessionManager(String ipAddress) {
		super("SessionManager",ipAddress,Configuration.sessionHost,
							Configuration.sessionPort);
	}

	/**
	 * Handles "callme <sid> ...": the second token is the session id, and the parsed table is
	 * stripped of "_command" and of the key equal to the id before a copy is passed to
	 * AuthRecord.send("callme", table) through the queue.
	 */
	private void callme(String line) {
		StringTokenizer st = new StringTokenizer(line," ");
		
		st.nextToken();

		String sessionId = st.nextToken();

		Hashtable ht = Protocol.parse(line);

		ht.remove("_command");
		
		if (sessionId != null) {
			ht.remove(sessionId);
            SessionId sid = null;
            try {
                sid = new SessionId(sessionId);
            } catch(Exception ex) {
                Log.unexpectedError("SessionManager.callme invalid SessionId: "+line);
                return;
            }

			AuthRecord ar = AuthRecord.getBySid(sid);
			if (ar == null) { 
				Log.notice("callme: inactive session "+line);
			} else {
                try { 
                    jobQueue.submit(new SessionManager(null),ar,m_send,new Object[] {"callme",new Hashtable(ht)},false);
                } catch(Exception e) { 
                    Log.unexpectedError("SessionManager.callme: "+e);
                }
			}
		} else {
			Log.unexpectedError("SessionManager.callme: bad argument: "+line);
		}
	}

	/**
	 * Drops both streams and the socket, then fails every pending request with "ERR/connection
	 * lost"; without this, threads blocked in confirmation() would wait forever because no reader
	 * remains to answer them.
	 */
	private void  cleanup() {
		mout = null;
		min  = null;
		// With mout null, any later request() throws IOException before it queues anything.
		try { socket.close(); } catch (Exception e) {}
		socket =null;
		// no reply comes for the pending requests now: fail them
		synchronized (fifo) {
			while (!fifo.isEmpty()) {
				Hashtable request = (Hashtable)fifo.remove(0);
				synchronized (request) {
					request.put("result","ERR/connection lost");
					request.put("done",new Boolean(true));
					request.notifyAll();
				}
			}
		}
	}

	/**
	 * Waits on the request's own monitor until run() or cleanup() sets "done"; an interrupt is
	 * only logged and the loop continues, so only "done" ends the wait.
	 */
	private String confirmation (Hashtable request) {
		synchronized (request) { 
			while (((Boolean)request.get("done")).booleanValue() == false) {
				try {
					request.wait();  
                } catch(InterruptedException e){ 
                    Log.unexpectedError("SessionManager.confirmation: "+e);
                }
			}
		}
		String answer = (String)request.get("result");
		Log.debug("SessionManager.confirmation: \""+answer+"\"");
		return answer;
		
	}

	/**
	 * Logs the caller's stack at debug level, sends "destroy <id>", and on a reply starting
	 * "OK/destroy" removes the sid from the device table and forwards the same line.
	 */
	public boolean destroySession(SessionId sid) {
        Throwable 
        t = new Throwable("SessionManager.destroySession: ");
        t.fillInStackTrace();
        ByteArrayOutputStream
        baos = new ByteArrayOutputStream();
        PrintWriter
        w = new PrintWriter(baos);
        t.printStackTrace(w);
        w.flush();
        Log.debug(baos.toString());
        String line = "destroy "+sid.getId();
        Hashtable request = null;
        try { 
            request = request(sid,line);    
        } catch(Exception e) { 
            Log.unexpectedError("sm destroy error: "+e);   
            return false;
        }
		String answer = confirmation(request);
		if (answer.startsWith("OK/destroy")) {
			sendMsgToDeviceManager(sid,line,false);
			return true;
		} else return false;
	}

	/**
	 * Handles "terminated <sid> [n]" and "empty <sid> [n]"; the optional third token defaults to
	 * "0" and becomes the count for AuthRecord.terminate, e.g. "empty S 3" gives count 3 with the
	 * flag false.
	 */
	private void empty(String line, boolean terminate) {
		StringTokenizer st = new StringTokenizer(line," ");
		st.nextToken();
		String sessionId = st.nextToken();
		String svcProvider="0";
		try { 
			svcProvider = st.nextToken();
		} catch (NoSuchElementException e) {
		}
		int svcProviderID = Integer.parseInt(svcProvider);
		if (sessionId != null) {
			SessionId sid = null;
            try { 
                sid = new SessionId(sessionId);
            } catch(Exception ex) { 
                Log.unexpectedError("SessionManager "+(terminate ? "terminate" : "empty")+"(\""+line+"\"): invalid SessionId");
                return;
            }
			AuthRecord ar = AuthRecord.getBySid(sid);
			if (ar == null) { 
				Log.notice((terminate ? "TERMINATE" : "EMPTY")+": inactive session");
			} else {
				Log.notice((terminate ? "TERMINATE" : "EMPTY")+": ACTIVE session");
                // Sessions are only ended when Configuration.terminateEnable is set; otherwise the
                // event is only logged.
                if (Configuration.terminateEnable) {
                    terminate(ar,svcProviderID,terminate); 
                } else { 
				    Log.notice((terminate ? "TERMINATE" : "EMPTY")+": empty session cleanup is disabled");
                }
			}
		} else {
			Log.unexpectedError("SessionManager.empty: bad argument: "+"\""+line+"\"");
		}
	}

	/**
	 * Returns the registered manager if one exists; otherwise it builds one, claims the attach
	 * flag, starts a callback, and waits until setSocket() connects it, registering it only once
	 * connected.
	 */
	public static SessionManager getSessionManager (String ipAddress) {
        Log.debug("Getting session manager ..");
        SessionManager sm = (SessionManager) DaemonManager.getManager(ipAddress);
		if (sm == null) {
			try { 	
				sm = new SessionManager(ipAddress);
			} catch (Exception e) {
				return null;
			}
            synchronized(monitor){  
                    // A concurrent attach makes this caller return null at once instead of
                    // starting a second callback.
                    if(utauthd.attachInProgress == true){
                        return null;
                    }
                    utauthd.attachInProgress = true;
            }
			// Holding sm's lock pairs with the synchronized setSocket(): a connection arriving
			// early blocks in setSocket() until wait() releases the lock, so its notifyAll is not
			// lost.
			synchronized(sm){
				Log.notice("SessionManager.getSessionManager: Initiate callback to utsessiond at "+ipAddress);
				CallBack.setupCallBack(sm);	
				if(sm.initiateCallback()) {
                    while (!sm.isConnected()){
                        try { 
                            Log.debug("SessionManager.getSessionManager: wait 5 mins");
                            // 300*1000L ms is a five-minute slice; the loop re-checks isConnected
                            // after each wake or timeout and keeps waiting.
                            sm.wait(300*1000L);
                        } catch (InterruptedException e) { 
                            Log.unexpectedError("SessionManager.getSessionManager: "+e);
                        }
                        if(sm.isConnected()){
                            Log.debug("SessionManager.getSessionManager: socket connected : "+sm.socket);
                            DaemonManager.addManager(ipAddress,sm);
                            utauthd.attachInProgress = false;
                            break;
                        } else {
                            Log.notice("SessionManager connection Not established yet..Continuing to wait for this connection");
                        }
                    }
				} else{
					Log.debug("SessionManager: Session Mgr connection failed");
					return null;
				}
			}
		}
        // An existing registered manager whose connection has dropped also yields null here.
        if(!sm.isConnected()){
            return null;
        }
		return sm;
	}

	/**
	 * Resets the attach flag, obtains a connected manager, then force-disconnects every AuthRecord
	 * listed in DeviceManager.sidTbl under its terminal lock and clears the table, so no session
	 * stays recorded from before this attach.
	 */
	public static void init(String ipAddress) {

        utauthd.attachInProgress = false;
        SessionManager sm = getSessionManager(ipAddress);
        if (sm==null) return ;
		Enumeration sids = DeviceManager.sidTbl.keys();
		while (sids.hasMoreElements()) {
			Object key = sids.nextElement();
			AuthRecord ar = AuthRecord.getBySid((SessionId)key);
			if (ar != null ) {
				Terminal t = ar.getTerminal();		
				if ( t != null ) { 
					t.lock();
					try { 
						ar.disconnect("Force disconnect",true);
					} finally { 
						t.unlock();
					}
				} 
			}
		}
		DeviceManager.sidTbl.clear();
	}


	/**
	 * Sends "permit <id> <user> <domain>" with services appended directly, with no separator
	 * added, but records and forwards only the short line without services; e.g. sid A, user u,
	 * domain d gives "permit A u d".
	 */
	public  boolean permit(SessionId sid, String userName, String domain, 
		String services) {
      	String line =  "permit "+sid.getId()+" "+userName+" "+domain;
        Log.debug("SessionManager.permit: request "+"\""+line+"\"");
        String fullLine = line+services;
		Hashtable request = null;
        Log.debug("SessionManager.permit: request "+"\""+fullLine+"\"");
		String line1; 
        try { 
			 request = request(sid,fullLine);
		} catch (IOException e) {
            Log.unexpectedError("SessionManager.permit: "+e);
            return false;
		}
		line1 = confirmation(request);
        if (line1.startsWith("OK/permit")) { 
			sendMsgToDeviceManager(sid,line,true);
            return true;
        } 
        Log.unexpectedError("SessionManager.permit: line="+"\""+line1+"\"");
        return false;
	}

	/**
	 * Maps userId to tokenDir/userId with each '.' replaced by the path separator, e.g. "a.b"
	 * becomes tokenDir/a/b on Unix, and parses the file's first line as the id; a missing file or
	 * any read or parse failure gives null.
	 */
	public static SessionId readActiveSessionId(String userId) {
		BufferedReader br = null;
		SessionId retval = null; 
		try {
				File f = new File(Configuration.tokenDir+File.separator+
							userId.replace('.',File.separatorChar));
				if (f.exists()) {
					br = new BufferedReader(new InputStreamReader(new
						FileInputStream(f),"8859_1"));
					retval =  new SessionId(br.readLine());
					br.close();
					br = null;
				} 
		} catch (Exception e) {
			if (br != null ) { try { br.close(); br = null; } catch (Exception ie) {}; }
		}
        Log.debug("readActiveSessionId "+userId+" "+retval);
		return retval;
	}

	/**
	 * Builds the pending entry and writes its line; a null writer means no connection and raises
	 * IOException.
	 */
	private Hashtable request(SessionId sid, String line) throws IOException {

		Hashtable request = new Hashtable(2);

        // Reading mout once into a local keeps a concurrent cleanup() from nulling it between the
        // check and the write.
        BufferedWriter out = mout;
        if (out == null)throw new IOException("Session Manager connection not available..");

		if (sid != null)
		request.put("sid",sid);

		request.put("message",line);
		request.put("thread",Thread.currentThread());

        request.put("done",new Boolean(false));

		// Queuing and writing under the writer's lock keeps the order in fifo equal to the order
		// on the wire, which run() relies on to match replies.
		synchronized(out) {
			fifo.addElement(request);
			Log.debug("SessionManager.request: "+"\""+line+"\"");
			try {
				out.write(line);
				out.newLine();
				out.flush();
			} catch (IOException e) {
				// A failed write leaves no entry behind that a later reply could be wrongly paired
				// with.
				fifo.removeElement(request);
				throw e;
			}
		}	
		return request;
	}

    /**
     * Sends "revoke <id> <line>"; only a reply starting "OK/revoke" removes the sid from the
     * device table and forwards the line.
     */
    public boolean revoke(SessionId sid, String line) { 
        String line1 = "revoke "+sid.getId()+" "+line;
        Log.debug("revoke request: "+line1);
		Hashtable request = null;
		String line2;
		try { 
			request = request(sid,line1);
		} catch (Exception e) { 
			Log.unexpectedError("revoke error: "+e);
			return false;
		}
		line2 = confirmation(request);
		if (!line2.startsWith("OK/revoke")) {
			return false;
		} 
		sendMsgToDeviceManager(sid,line1,false);
        return true;
    }

	/**
	 * Reader loop for the connection. A SocketException cleans up and wakes the DaemonManager to
	 * reconnect. Other exceptions, including a SocketTimeoutException after smtimeout (it is not a
	 * SocketException), only clean up. End of stream also tells the DeviceManager to revoke every
	 * recorded session.
	 */
	public void run () {
		String line = null;
        while (true) { 
            try { 
                line = min.readLine();
    
                Log.debug("SessionManager.run(): readLine() = "+line);
            } catch (SocketException se) { 
                Log.unexpectedError("SessionManager.run: "+se);
                cleanup();
                String ipAddress = Configuration.sessionHost+":"+Configuration.sessionPort;
                DaemonManager.wakeup(ipAddress,DaemonManager.SESSION_MANAGER);
                return;
            } catch (Exception e) {
                Log.unexpectedError("SessionManager.run: "+e);
                cleanup();
                return;
            }
    
            if (line == null) { 
                Log.unexpectedError("SessionManager.run: readLine returns null");
                cleanup();
                sendRevokeAllToDevMgr();
                return;
            }
            Log.debug("SessionManager.run: <"+line+">");
            if (line.startsWith("terminated")) {
                empty(line,true);
            } else if (line.startsWith("empty")) {
                empty(line,false);
            } else if (line.startsWith("callme")) {
                callme(line);
            } else {
                // replies are matched to pending requests in the order they were sent
                Hashtable request = null;
                try { 
                    // A reply with no pending request ends the process with status 1.
                    request = (Hashtable)fifo.elementAt(0);
                    fifo.removeElementAt(0);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.unexpectedError("SessionManager.run: "+
                                "No job to match with \""+line+"\" "+e);
                    System.exit(1);
                    continue;
                }
                synchronized (request) { 
                    request.put("result",line);

                    request.put("done",new Boolean(true));
                    request.notifyAll();
                }
            }
        }
	}


	/**
	 * When adding, a sid already in the table is neither recorded again nor forwarded; removal
	 * always happens. Forwarding needs a registered DeviceManager, and its failures are only
	 * logged at debug level.
	 */
	private void sendMsgToDeviceManager(SessionId sid,String line,boolean action_add) {
		DeviceManager devMgr = (DeviceManager)DaemonManager.getManager(devMgrId);
		if(action_add){
			if(DeviceManager.existsSid(sid))return;
			DeviceManager.addSidToTbl(sid,line);
		} else {
			DeviceManager.rmSidFromTbl(sid);
		}
		if(devMgr != null){
			try{
				devMgr.sendMsg(line);
			} catch (Exception e){
                Log.debug("SM.sendMsgToDeviceManager(): devMgr request failed: e = "+e);
			}
		}
	}

	/**
	 * Rebuilds a revoke from each recorded permit line using its second and third tokens, e.g.
	 * "permit A u d" becomes "revoke A u"; lines with fewer tokens are skipped and the table
	 * itself is left unchanged.
	 */
	private void sendRevokeAllToDevMgr() {
		DeviceManager devMgr = (DeviceManager)DaemonManager.getManager(devMgrId);
		if(devMgr == null)return;

		Enumeration sids= DeviceManager.sidTbl.keys();

		while(sids.hasMoreElements()){
			SessionId sid;
			try{
				sid = (SessionId) sids.nextElement();
			}catch(NoSuchElementException e){
				continue;
			}
			String origRequest = (String)DeviceManager.sidTbl.get(sid);
			if(origRequest == null)continue;
			String line1 = null;
			String line2 = null;

			StringTokenizer st =  new StringTokenizer(origRequest," ");
			if(st.hasMoreTokens()){
				try{
					st.nextToken();
					line1 = st.nextToken();  // take session id 
					line2 = st.nextToken(); 
				}catch(NoSuchElementException e){
					continue;
				}
			}
			String line =  "revoke "+line1+" "+line2;
			try{
				devMgr.sendMsg(line);
                Log.debug("SM.sendMsgToDeviceManager(): "+line);
			} catch (Exception e){
				Log.debug("SM.sendMsgToDeviceManager(): devMgr request failed: e = "+e);
			}
		}
	}

	/**
	 * Treats line as a user id, returning the session in that user's token file if one exists;
	 * otherwise it sends "create <line>" and takes the second token of an "OK/create" reply as the
	 * new id.
	 */
	public SessionId sessionFactory(String line) { 
       String r = null;
       
       SessionId sid = null;
       sid = SessionManager.readActiveSessionId(line);
       if(sid != null)return sid;
       
       String request = "create "+line;
       Log.debug("SessionManager.sessionFactory: sending: \""+request+"\"");
        
       try { 
            r = confirmation(request(null,request));
       } catch(Exception e) { 
            Log.unexpectedError("SessionManager.sessionFactory: Cannot send create: "+e);
            return null;
       }
       if (!r.startsWith("OK/create")) { 
            Log.unexpectedError("SessionManager.sessionFactory: unable to create new session: "+
                "\""+r+"\"");
            return null;
       } else { 
            String sessionId;
			StringTokenizer st = new StringTokenizer(r," ");
			st.nextToken();
			sessionId = st.nextToken();
            try { 
                sid = new SessionId(sessionId);
            } catch(Exception e) { 
                Log.unexpectedError("SessionManager.sessionFactory:invalid SID from utsessiond: "+e);
                return null;
            }
            Log.debug("SessionManager.sessionFactory: CORONA_SESSION="+sid);
       }
       return sid;
	}


	/**
	 * Synchronized so that its notifyAll() wakes getSessionManager() waiting on this instance;
	 * streams use ISO-8859-1, and the reader thread is started before the notify.
	 */
	public synchronized void setSocket(Socket _socket) {
		socket = _socket;
        try {
            socket.setSoTimeout(Configuration.smtimeout);
        } catch (SocketException e) {
            Log.unexpectedError("Cannot set socket timeout: "+e);
        }
		try {
			min = new BufferedReader(new InputStreamReader(socket.
				getInputStream(),"8859_1"));
		} catch (IOException e) {
            Log.unexpectedError("Cannot derive BufferedReader: "+e);
			min = null;	
			try { socket.close(); } catch (IOException ie) {}
			socket = null;
		}
		try {
			if(socket != null)
			mout =  new BufferedWriter(new
			OutputStreamWriter(socket.getOutputStream(),"8859_1"));
		} catch (IOException e) {
            Log.unexpectedError("Cannot derive BufferedOutputStream: "+e);
			min = null;	
			try { socket.close(); } catch (IOException ie) {}
		}

		(new Thread(this,"SessionManager"+smcount++)).start();
        Log.debug("SessionManager.setSocket ready: "+socket);
		notifyAll();
	}

	/**
	 * Runs a queued reflective call on the job's AuthRecord while holding that record's Terminal
	 * lock; if the record has no terminal, nothing runs and done is never set.
	 */
	public void taskEvent(Object o) {
		JobQueueEntry jqe = (JobQueueEntry) o;
		Terminal t ;
		Log.debug("SessionManger.taskEvent:: locking terminal");
		t = ((AuthRecord )jqe.param).getTerminal();
		if (t!= null) {
			t.lock();
			synchronized(jqe) { 
				try { 
					jqe.result = jqe.method.invoke(jqe.param,jqe.args); 
				} catch(IllegalAccessException e) { 
					Log.unexpectedError("Sessionmanager:taskEvent "+jqe.method+" "+jqe.args+" "+e);
					System.exit(1);
				} catch(InvocationTargetException e) { 
					Log.unexpectedError("Sessionmanager:taskEvent: "+jqe.method+" "+jqe.args+" "+e);
					System.exit(1);
				} catch(NoClassDefFoundError e) { 
					Log.unexpectedError("Sessionmanager:taskEvent: "+jqe.method+" "+jqe.args+" "+e);
					System.exit(1);
				} catch(Exception e) { 
					jqe.exception = e; 
					if (jqe.sync == false) {
						Log.unexpectedError("Sessionmanager:taskEvent: "+e);
					}
				} finally {
					Log.debug("SessionManger.taskEvent:: releasing terminal");
 					t.unlock();
				}
				// Set under jqe's lock after the terminal is released, so a reader of jqe sees
				// result or exception before done.
				jqe.done = true;
			}
		}
	}
    /**
     * Queues AuthRecord.terminate(count, terminate_flg) with a fresh unconnected SessionManager as
     * listener, so the call runs later in taskEvent() under the terminal lock.
     */
    private  static void terminate(AuthRecord ar,int count,boolean terminate_flg) { 
        try { 
            jobQueue.submit(new SessionManager(null),ar,m_terminate,new Object[] {new Integer(count),new Boolean(terminate_flg)},false);
        } catch(Exception e) { 
            Log.unexpectedError("SessionManager.terminate: "+e);
        }
    }

	/**
	 * Adds the pending request queue to the DaemonManager description.
	 */
	public String toString() {
		return super.toString() +" { fifo="+fifo+"}"; 
	}

}

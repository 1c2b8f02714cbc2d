package auth.utauthd;

import auth.admin.Admin;
import auth.admin.UTDtuGroup;
import auth.admin.User;
import auth.sdk.Log;
import auth.sdk.Task;
import auth.sdk.TaskListener;
import auth.sdk.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The CallBack class listens on a call back socket and handles the
 * commands that arrive on it (attach, wakeup, status queries, sync,
 * control and others). Each accepted connection is handed to a worker.
 */

public class CallBack implements Runnable, TaskListener {

    private static int cbcount = 0;
    private ServerSocket callBackSocket;     // the socket the call back listens to

    private static Vector     daemonManagers = new Vector(); // managers of session

    // used by other CallBack methods to find the right DaemonManager

    private static CallBack callBack = null; // the singleton CallBack
    private static Object debuggerWait = new Object();

    /**
     * Construct a call back object
     * Since this is a singleton class, the private constructor.
     */

    private CallBack() { // private so caller cannot get to it
        Log.unexpectedError("attempt to instantiate CallBack()");
    }

    /**
     * Construct a call back object
     * Since this is a singleton class, the private constructor.
     * @param port the port number of the callback socket
     */

    private CallBack(int port) {
        if (callBack != null)
            Log.configError("attempt to instantiate CallBack 2nd time.");

        // open call back for requests

        try {
            callBackSocket = new ServerSocket(port);
        } catch (IOException e) {
            Log.configError("Cannot open call back socket on port " +
                            port + ": " + e);
            return;
        }

    } //end CallBack

    /**
     * AuthMgr status for now only write starttime, desktops
     * @param os OutputStream
     */

    private void amStatus(OutputStream os) throws Exception {
        BufferedWriter out = new BufferedWriter (
            new OutputStreamWriter(os, "8859_1")
        );
        // Integer division, so any remainder of the start time is dropped.
        out.write("starttime="+utauthd.startTime()/1000);
        out.write("\ndesktops=" + AuthRecord.numberOfConnections());

        out.write("\n");
        out.flush();
    }

    /**
     * Attach command: hand the socket to the DaemonManager whose
     * cookie matches the one in the command
     * @param s the socket we receive from the attachment process
     * @param line the command line
     * @param st the command tokenizer to be accessed
     * @return true if attachment was successful, false if an error occurred
     */

    private boolean attach(Socket s, String line, StringTokenizer st) {
        String host   = null;
        String port   = null;
        String cookie = null;

        try {
            // Expects "host:port cookie". A missing port or cookie raises NoSuchElementException.
            StringTokenizer ip = new StringTokenizer(st.nextToken(), ":");
            host   = ip.nextToken();
            port   = ip.nextToken();
            cookie = st.nextToken();
        } catch (NoSuchElementException e) {
            Log.unexpectedError("CallBack: malformed command");
            return false;
        }

        Log.debug("CallBack command = \"attach\"\" host = \"" + host +
                  "\" port = \"" + port + "\" cookie\"=" + cookie + "\""
        );

        if (host == null || port == null || cookie == null) {
            Log.notice("Invalid call back attempt: " + line);
            return false; // invalid call back
        }

        // A clone is iterated, so setupCallBack and clearCallBack on other threads cannot disturb
        // the loop. Only the first manager whose cookie matches gets the socket.
        Vector managers = (Vector)daemonManagers.clone();
        for (int i = 0; i < managers.size(); i++) {
            DaemonManager dm = (DaemonManager)managers.elementAt(i);
            if (Utils.cookieMatch(cookie, dm.cookie)) {
                Log.debug("CallBack.attach: CALLING dm.setSocket() "+
                "managerName = " + dm.getName());
                // From here the manager owns the socket, so taskEvent must not close it.
                dm.setSocket(s);
                Log.debug("CallBack.attach: dm.setSocket() returned");
                cookie = null; // mark as consumed
                break;
            } //end if sCookieMatch
        } //end for

        if (cookie != null) {
            Log.unexpectedError("CallBack.attach: cookie NOT consumed");
            return false;
        } //end if
        else {
            Log.debug("CallBack.attach: cookie was consumed");
            return true;
        } //end else
    } //end attach


    /**
     * Close the socket
     * @param s socket
     */

    private void cleanup(Socket s) {
        if (s != null) {
            try { s.close(); } catch(Exception e) { }
        }
    }

    /**
     * Clear call back for the specified DaemonManager
     * @param dm DaemonManager
     */

    public static void clearCallBack(DaemonManager dm) {
        Log.debug(" call clearCallBack with dm : "+ dm);
        daemonManagers.removeElement(dm);
    }

    /**
     * Process terminal control requests
     * @param in input reader
     * @param out output writer
     * @param st command tokenizer
     * @return true if success, false if an error occurred
     */

    private boolean control(BufferedReader in, BufferedWriter out,
        StringTokenizer st)
    {
        String sSessionId = null;
        SessionId sid;

        try {
            sSessionId = st.nextToken();
            sid        = new SessionId(sSessionId);
        } catch (Exception e) {
            String errMsg;
            // No token means the session id is missing. Any other exception comes from SessionId
            // rejecting the text.
            if (e instanceof NoSuchElementException) {
                errMsg = "error: malformed command";
            } else {
                errMsg = "error: malformed session id";
            }
            Log.unexpectedError(errMsg);
            print(out, errMsg);
            return false;
        }

        AuthRecord authRecord = AuthRecord.getBySid(sid);

        // A record that is terminated is refused even if it is still found by sid.
        if ((authRecord==null) || authRecord.isTerminated()) {
            print(
                out,
                "error: invalid sessionId " + sid.partialId()
            );
            return false;
        } else {
            Control controller = null;
            try {
                Log.debug("Callback:: locking for set controller");
                controller = new Control(in, out, authRecord);
            } catch(Exception e) {
                Log.unexpectedError(
                    "error: Callback.control failed" + e
                );
                return false;
            }

            if (controller != null) {
                controller.execute();
            }
            return true;
        }
    }


    /**
     * Find the primary host for the session given in the command
     * and write it to the output.
     * @param st command tokenizer
     * @param out output stream
     * @throws Exception
     */
    private void findPrimary(StringTokenizer st, BufferedWriter out)
        throws Exception
    {
        String primaryHost = "";

        String sessionId = st.nextToken();

        AuthRecord authRecord = AuthRecord.getBySid(new SessionId(sessionId));

        // When the session or its terminal is unknown nothing is written, and the caller sees only
        // the socket close.
        if (authRecord != null) {

            Terminal terminal = authRecord.getTerminal();

            if (terminal != null) {

                terminal.lock();

                try {

                    String result = null;

                    // Checked again under the terminal's lock, because destroy() may have cleared
                    // the terminal since the unlocked read above.
                    if (authRecord.getTerminal() == null) {
                        result = "error: no terminal found";
                    } else {
                        String primaryId = authRecord.getPrimaryId();
                        String ipAddress = authRecord.getIPAddress();

                        if (primaryId == null) {
                            result = "error: no primary";
                        } else {
                            // The primary terminal has a record in this daemon, so it is answered
                            // locally without asking the group manager.
                            if (AuthRecord.getByTerminalId(primaryId) != null) {

                                // record is local
                                result = "localhost";

                            } else {
                                result = GroupManager.findPrimary(primaryId, ipAddress);
                            } //end else
                        } //end else
                    } //end else

                    // A null answer from the group manager writes nothing.
                    if (result != null) {
                        print(out,result);
                    } //end if

                } finally {
                    terminal.unlock();
                } //end finally

            } //end if
        } //end if
    } //end findPrimary

    /**
     * Create a single callBack thread to handle all CallBacks
     * This method is invoked at the startup of utauthd to create the single
     * CallBack thread.
     * @param port the TCP port number
     */
    public static void init(int port) {
        // Only the first call has any effect. If the socket could not be opened, no thread is
        // started and later calls still do nothing, since callBack is already set.
        if (callBack == null) {
            callBack = new CallBack(port);
            if (callBack.callBackSocket != null)
                new Thread(callBack,"CallBack" + cbcount++).start();
        }
    }

    /**
     * Write a line to the writer and flush it
     * @param out output writer
     * @param msg the line to write
     * @return true if written, false if an error occurred
     */

    private boolean print(BufferedWriter out, String msg) {
        // A null writer reports failure without writing.
        if (out == null) {
            return false;
        }
        try {
            out.write(msg);
            out.newLine();
            out.flush();
            return true;
        } catch (Exception e) {
            Log.unexpectedError("error: CallBack.print: " + e);
            return false;
        }
    }

    /**
     * Read one line of input
     * @param in input reader
     * @return the line, or null at end of stream
     */

    private String recv(BufferedReader in) throws IOException {
        return in.readLine();
    }


    /**
     * thread begins execution here
     * run the thread:
     * Accept connections on the call back socket and hand each one
     * to a worker task.
     */

    public void run() {
        Socket s = null;
        Log.debug("CallBack.run()");

        for ( ; ;) { // always accept(), until exception occurs
            try {
                s = callBackSocket.accept();
                // set a timeout so that the thread would not be blocked if
                // client close connection ( abnormally ) without sending null data to
                // throw exception in readLine()

                s.setSoTimeout(Configuration.cbtimeout);

                Log.debug("CallBack accept: socket "+
                    "s = "  + s);


                // The accepted socket now belongs to the worker running taskEvent.
                Worker.begin(new Task(this, s, false));
            } catch (SocketException se) {
                cleanup(s);
                s = null;

                // A SocketException on one accept does not stop the loop. Any other IOException
                // ends the thread.
                if (callBackSocket != null) {
                    Log.unexpectedError(
                        "TCP error, cannot accept on socket: " + se +
                        " : CallBack thread recovered from the error" +
                        " and Continuing.."
                    );
                    continue;
                } //end if
                else {
                    Log.unexpectedError(
                        "TCP error, cannot accept on socket: " + se +
                        " : CallBack thread cannot continue"
                    );
                    return;
                } //end else

            } catch (IOException e) {
                Log.unexpectedError(
                    "I/O error, cannot accept on socket: " + e +
                    " : CallBack thread cannot continue"
                );
                cleanup(s);
                return;
            } // end catch
        } //end for

    }

    /**
     * Register the specified DaemonManager so that an attach command
     * carrying its cookie can be matched to it.
     * @param dm DaemonManager
     */
    public static void setupCallBack(DaemonManager dm) {
        Log.debug(" call setupCallBack with dm : "+ dm);

        // Removing first keeps a manager from being listed twice when it registers again.
        clearCallBack(dm); // if any
        daemonManagers.addElement(dm);
        return;
    }


    /**
     * syncTerminalGroupsFromDB: if the given generation number is still
     * valid, reload the MULTIHEAD terminal groups from the database and
     * synchronize the in-memory terminal groups with them; otherwise
     * tell the caller to retry.
     * @param st command tokenizer
     * @param out output stream
     * @throws Exception
     */
    private void syncTerminalGroupsFromDB(StringTokenizer st, BufferedWriter out) throws Exception {
        String result = "retry=false";
        String errMsg = null;
        int gen;
        Hashtable terminalGroups = new Hashtable(10);
        Hashtable terminalGroupData = new Hashtable(10);
        Admin admin = Admin.getAdmin();

        // parse out parameters

        try {
          gen = Integer.parseInt(st.nextToken());
       } catch (Exception e) {
            errMsg = "error: malformed command. Missing generation number";
            Log.unexpectedError(errMsg);
            print(out, errMsg);
            return;
       }

       // With no Admin the command gets no reply.
       if (admin == null) {
          return;
       }

       // A stale generation number makes the caller retry with a fresh one instead of loading
       // groups from an old state.
       if (admin.isGenerationValid("MULTIHEAD", gen) == false) {

          errMsg = "retry=true";
          Log.debug("Callback:sending out a resync notice");
          print(out, errMsg);
          return;
       }

       //obtain the list of terminal groups
       UTDtuGroup[] tGroups = admin.getDtuGrpByDtuGID(null, "MULTIHEAD");

       //build the maps for building the terminal groups

       if (tGroups != null) {

          Log.debug("Callback:sync group length = " + tGroups.length);

          for (int i = 0; i < tGroups.length; i++) {

             //retrieve primary index
             int primaryIdx = tGroups[i].getPrimaryIdx();

             String[] tIds = tGroups[i].getDtuCIDs();

             //map the primary to its group, and each member to the primary

             String primaryId = tIds[primaryIdx];

             terminalGroupData.put(primaryId, tGroups[i]);

             // Every member maps to the primary, the primary included. A terminal listed in two
             // groups keeps the later group's primary.
             for (int j = 0; j < tIds.length; j++) {
                terminalGroups.put(tIds[j], primaryId);
             }
          }
       }

       // Fresh tables are built and then swapped in whole, never edited in place.
       AuthRecord.syncTerminalGroups(terminalGroups, terminalGroupData);

       print(out, result);

    }

    /**
     * thread begins execution here and listens for a Task to be activated.
     * taskEvent: This is the Callback processor:
     * First read and parse for the command. The command is the first word on the line
     * and is followed by one or more arguments
     */

    public void taskEvent(Object tt) {

        Socket s = (Socket) ((Task) tt).param;
        String input;

        try {
            // get socket and input
            BufferedReader in = null;
            try {
                in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), "8859_1")
                );
                // The first command line must arrive within 15 s. After that the timeout is
                // removed, because attach and control keep the socket for the life of the
                // conversation.
                s.setSoTimeout(15000);
                input = recv(in);
                Log.debug("CB.taskEvent: input = " + input);

                s.setSoTimeout(0);
            }catch(Exception e) {
                Log.unexpectedError("CB.taskEvent:read failed : e = " + e);
                cleanup(s);
                return;
            }

            if (input == null) {
                cleanup(s);
                return;
            }

            // parse command (it is space delimited)
            StringTokenizer st = new StringTokenizer(input, " \t");

            String command = null;
            try {
                command = st.nextToken();
                Log.debug("CallBack: command=" + command);
            } catch (NoSuchElementException e) {
                Log.unexpectedError("CallBack: malformed command");
                cleanup(s);
                return;
            }

            // Only attach and control keep the socket open on success, since its ownership passes
            // on. Every other command closes it here.
            if (command.equals("attach")) {
                if (!attach(s, input, st)) {
                    cleanup(s);
                    s = null;
                }
            } else if (command.equals("wakeup")) {

                wakeup(input, st);
                cleanup(s);
                return;

            } else if (command.equals("status") || command.equals("dstatus")) {

                //status may have an argument $USERNAME
                String pattern = null;

                try {
                    pattern = st.nextToken();
                } catch (NoSuchElementException e) {

                }

                try {
                    AuthRecord.status(s.getOutputStream(), pattern);
                } catch(IOException e) { } //end catch

                cleanup(s);
                return;

            } else if (command.equals("ustatus")) {

                try {
                    userStatus(s.getOutputStream());
                } catch(Exception e) {
                    Log.unexpectedError("CallBack.ustatus: " + e);
                }

                cleanup(s);
                s = null;

            } else if (command.equals("amstatus")) {

                try {
                    amStatus(s.getOutputStream());
                } catch(Exception e) { }

                cleanup(s);
                s = null;

            } else if (command.equals("gstatus")) {

                try {
                    GroupManager.status(s.getOutputStream());
                } catch(IOException e) { } //end catch

                cleanup(s);
                s = null;

            } else if (command.equals("tstatus")) {

                  //tstatus takes one terminal id and an optional second one

                  try {
                      // Without a token argument nothing is written and the socket is just closed.
                      String token = st.nextToken();
                      String sessionId = null;

                      try {
                          sessionId = st.nextToken();
                      } catch (NoSuchElementException e) {

                      }

                      GroupManager.tokenStatus(s.getOutputStream(),token, sessionId);

                  } catch (NoSuchElementException e) { } //end catch

                  cleanup(s);
                  s = null;

            } else if (command.equals("sessions")) {
                try {
                  String sessionId = st.nextToken();

                  GroupManager.tokenStatus(s.getOutputStream(),null,sessionId);

                } catch (NoSuchElementException e) { } //end catch

                cleanup(s);
                s = null;
            } else if (command.equals("findPrimary")) {

                // find the primary for the specified session

                BufferedWriter out = null;
                try {
                    out = new BufferedWriter( new OutputStreamWriter(s.getOutputStream(), "8859_1"));
                    // parse the sessionId
                    findPrimary(st, out);
                    } catch (Exception e) {

                    // error in stream
                    //nothing to do here
                    } //end catch

                    cleanup(s);
                    s = null;

            } else if (command.equals("sync")) {

               String myServiceName = null;

               try {
                   myServiceName = st.nextToken();


               } catch (NoSuchElementException e) { } //end catch

               //check to see if the service name is MULTIHEAD

               if ("MULTIHEAD".equals(myServiceName)){

                   //iterate through the terminal groups and update the
                   //in memory tables

                   BufferedWriter out = null;
                   try {
                       out = new BufferedWriter( new OutputStreamWriter(s.getOutputStream(), "8859_1"));

                       syncTerminalGroupsFromDB(st,out);
                       } catch (Exception e) {

                       // error in stream
                       //nothing to do here
                       } //end catch
               }

               cleanup(s);
               s = null;

            } else if (command.equals("control")) {
                BufferedWriter out = null;
                try {
                    out = new BufferedWriter(
                        new OutputStreamWriter(
                            s.getOutputStream(),
                            "8859_1"
                        )
                    );
                } catch (Exception e) {
                    // error in stream
                    cleanup(s);
                    return;
                }

                // On success Control holds the streams, so the socket is not closed here.
                if (!control(in, out, st)) {
                    cleanup(s);
                }

                s = null;
            } else if (command.equals("continue")) {

                // wake up threads waiting in waitForDebugger
                synchronized (debuggerWait) {
                    try {
                        // Wakes every thread in waitForDebugger at once.
                        debuggerWait.notifyAll();
                    } catch (Exception e) { }
                }
                cleanup(s);
                s = null;

            } else {
                Log.unexpectedError("CallBack: unrecognized command.");
                cleanup(s);
                s = null;
            }
        } catch (Exception e) {
            Log.unexpectedError("CallBack: disaster!. ae = " + e);
            e.printStackTrace();
            cleanup(s);
            s = null;
        }
    } //end taskEvent

    /**
     * Logic is on ustatus command and get content back
     * @param os OutputStream
     * @throws Exception
     */

    private void userStatus(OutputStream os) throws Exception {
        // A null Admin throws here, and the ustatus handler logs the exception.
        User[] userStatusData = Admin.getAdmin().getUstatus();

        BufferedWriter out = new BufferedWriter (
            new OutputStreamWriter(os, "8859_1")
        );

        for (int i = 0; i < userStatusData.length; i++) {
             User user = userStatusData[i];
             out.write("begin\n");
             out.write("lastDesktopId="+user.getLastDesktopId()+"\n");
             out.write("userId="+user.getId()+"\n");
             // Status codes other than 0, 1 and 2 are reported as unknown.
             switch(user.getStatus()) {
                 case 0:
                     out.write("state=never\n");
                     break;
                 case 1:
                     out.write("state=insert\n");
                     break;
                 case 2:
                     out.write("state=remove\n");
                     break;
                 default:
                     out.write("state=unknown\n");
                     break;
             }
             out.write("createTime="+user.getCreateTime()+"\n");
             out.write("lastTime="+user.getLastTime()+"\n");
             out.write("end\n");
             out.flush();
        } //end for
    } //end userStatus

    /**
     * Wait for condition. This is used by utauth to stop and release
     * the callback thread to allow a debugger to attach to the process.
     */

    public static void waitForDebugger() {
        // wait for debugger to get in and tell me to continue

        synchronized (debuggerWait) {
            try {
                // No condition is checked, so any wakeup or interrupt also lets the thread go on.
                debuggerWait.wait();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Wakeup the DaemonManager identified in the wakeup command
     * @param input wakeup command (from caller)
     * @param st tokenizer to the input buffer
     */

    private void wakeup(String input, StringTokenizer st) {
        String mgrId = null;
        String daemonName = null;

        try {
            mgrId = st.nextToken();
            daemonName = st.nextToken();
            Log.debug("CB.wakeup: mgrId = " + mgrId + " daemonName = " + daemonName);
        } catch (NoSuchElementException e) {
            Log.unexpectedError("CallBack: missing command");
            return;
        }

        DaemonManager.wakeup(mgrId, daemonName);
    }
} //end class CallBack

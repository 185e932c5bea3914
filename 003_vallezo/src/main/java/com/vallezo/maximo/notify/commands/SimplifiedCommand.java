/*
 * Runs a subclass's work as a Maximo user, retrying when concurrent row updates collide. The final
 * execute() calls execute(UserInfo) with the session user's cached UserInfo. On
 * MXRowUpdateException it pauses and tries again, and it wraps other exceptions in NotifyFault.
 * Sets obtained through the getNew* helpers are recorded in a shared deque, which the finally
 * block of each attempt drains and releases, so subclass code should create sets only through
 * those helpers.
 */
package com.vallezo.maximo.notify.commands;

import com.vallezo.maximo.notify.util.MaximoVersion;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyFault;

import java.rmi.RemoteException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXRowUpdateException;
import psdi.util.logging.MXLogger;

public abstract class SimplifiedCommand extends BasicCommand {
	
	public static final MXLogger LOGGER = NotifyConstants.INFORMER_LOGGER;
	
	private UserInfo systemUserInfo;
	private UserInfo userInfo;
    /**
     * Filled by the getNew* helpers and emptied by execute() after every attempt.
     */
    private Deque<MboSetRemote> trackedMboSets;
    
    // Retry settings for row update conflicts
    private int maxRetryCount = 3;
    /**
     * With the defaults a command makes at most three attempts, with a one-second pause before
     * each of the two retries.
     */
    private int sleepTimeMsBetweenAttempts = 1000;
	
	@Override
	public final String execute() throws NotifyFault{
        boolean success = false;
        int executionCount = 0;
        // Read once, so a limit changed during a run does not affect that run.
        int maxRetryCount = this.getMaxRetryCount();
        String result = null;

        while (!success){
            try{
                result = this.execute(this.getUserInfo());
                success = true;
            } catch(MXRowUpdateException conflict){
                executionCount++;
                // Counts conflicts, not successes: with a limit of 3 the first two conflicts pause
                // and retry, and the third is wrapped and thrown.
                if(executionCount == maxRetryCount){
                    throw new NotifyFault(conflict);
                }
                else{
                    try{
                        Thread.sleep(this.getSleepTimeMsBetweenAttempts());
                    } catch(InterruptedException interrupted){
                        LOGGER.error("Interrupted while pausing between modification attempts", interrupted);
                        throw new NotifyFault(interrupted);
                    }
                }
            } catch(NotifyFault err){
                throw err;
            } catch(RemoteException err){
                // Remote failures, other Maximo failures and unchecked failures are not retried;
                // each is wrapped at once.
                throw new NotifyFault(err);
            } catch(MXException err){
                throw new NotifyFault(err);
            } catch(RuntimeException err){
                throw new NotifyFault(err);
            } finally{
                // Release every MboSet created during this attempt
                if(this.trackedMboSets != null){
                    MboSetRemote trackedSet;
                    // Takes the newest set first; the deque ends empty, so the next attempt starts
                    // with nothing tracked.
                    while ((trackedSet = this.trackedMboSets.pollLast()) != null){
                        try{
                            // A failure here is only logged, so the remaining sets are still
                            // released.
                            trackedSet.cleanup();
                            trackedSet.clear();
                        } catch(MXException e){
                            LOGGER.error("Failed to release managed MboSet",e);
                        } catch(RemoteException e){
                            LOGGER.error("Failed to release managed MboSet",e);
                        } catch(RuntimeException e){
                            LOGGER.error("Failed to release managed MboSet",e);
                        }
                    }
                }
            }
        }
        return result;
	}
	
	/**
	 * Holds one attempt's work. It can run several times in one execute() call, each time after
	 * the previous attempt's sets were released.
	 */
	@Nullable
	protected abstract String execute(@NotNull UserInfo userInfo) throws NotifyFault, MXException, RemoteException;
	
	@NotNull
	protected UserInfo getSystemUserInfo() throws RemoteException, MXException{
		if(this.systemUserInfo == null){
			this.systemUserInfo = MXServer.getMXServer().getSystemUserInfo();
		}
		return this.systemUserInfo;
	}
	
	@NotNull
	protected UserInfo getUserInfo() throws RemoteException, MXException{
		if(this.userInfo == null){
			// Looks up the inherited session's user once and marks the result as a local session
			// before caching it.
			this.userInfo = MXServer.getMXServer().getUserInfo(this.session.getUserId());
			this.userInfo.setLocalSession(true);
		}
		return this.userInfo;
	}
	
	protected MaximoVersion getMaximoVersion(){
		return MaximoVersion.Companion.getSystemVersion();
	}
	
	@NotNull
	protected MboSetRemote getNewReadWriteMboSet(@NotNull String mboName) throws RemoteException, MXException{
		return this.getNewReadWriteMboSet(this.getUserInfo(),mboName);
	}
	
	@NotNull
	protected MboSetRemote getNewSystemReadWriteMboSet(@NotNull String mboName) throws RemoteException, MXException{
		return this.getNewReadWriteMboSet(this.getSystemUserInfo(),mboName);
	}
	
	@NotNull
	private MboSetRemote getNewReadWriteMboSet(@NotNull UserInfo userInfo, @NotNull String mboName) throws RemoteException, MXException{
		// Every helper, read-only ones included, ends here, which is what lets execute() release
		// the set.
		MboSetRemote newSet = MXServer.getMXServer().getMboSet(mboName, userInfo);
		if(this.trackedMboSets == null){
			this.trackedMboSets = new ArrayDeque<>();
		}
		this.trackedMboSets.add(newSet);
		return newSet;
	}
	
	@NotNull
	protected MboSetRemote getNewReadOnlyMboSet(@NotNull String mboName, boolean forSingleIteration) throws RemoteException, MXException{
		return this.getNewReadOnlyMboSet(this.getUserInfo(), mboName, forSingleIteration);
	}
	
	@NotNull
	protected MboSetRemote getNewSystemReadOnlyMboSet(@NotNull String mboName, boolean forSingleIteration) throws RemoteException, MXException{
		return this.getNewReadOnlyMboSet(this.getSystemUserInfo(), mboName, forSingleIteration);
	}
	
	@NotNull
	private MboSetRemote getNewReadOnlyMboSet(@NotNull UserInfo userInfo, @NotNull String mboName, boolean forSingleIteration) throws RemoteException, MXException{
		MboSetRemote newSet = this.getNewReadWriteMboSet(userInfo, mboName);
		// Flag 7 is set on every read-only set, and flag 39 only when forSingleIteration is true.
		newSet.setFlag(7l, true);
		if(forSingleIteration){
			newSet.setFlag(39l, true);
		}
		return newSet;
	}

	/**
	 * @return the maxRetryCount
	 */
	public int getMaxRetryCount() {
		return maxRetryCount;
	}

	/**
	 * @param maxRetryCount the maxRetryCount to set
	 */
	public void setMaxRetryCount(int maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}

	/**
	 * @return the sleepTimeMsBetweenAttempts
	 */
	public long getSleepTimeMsBetweenAttempts() {
		return sleepTimeMsBetweenAttempts;
	}

	/**
	 * @param sleepTimeMsBetweenAttempts the sleepTimeMsBetweenAttempts to set
	 */
	public void setSleepTimeMsBetweenAttempts(int sleepTimeMsBetweenAttempts) {
		this.sleepTimeMsBetweenAttempts = sleepTimeMsBetweenAttempts;
	}
	
	protected ArrayList<String> getAuthorizedApps(String baseApp) throws RemoteException, MXException{
		// Queried as the system user, not the caller; the set is tracked like any other and
		// released when execute() finishes the attempt.
		MboSetRemote appAuthSet = this.getNewSystemReadOnlyMboSet("APPLICATIONAUTH", false);
		
		// Keeps rows for any group of user :2 that holds READ, INSERT or SAVE on application :1 or
		// on one whose originalapp is :1. It also keeps such rows for a top-level integration
		// object (parentobjid null) built on those applications' main table.
		String authWhere
		  = "(app IN "
		  + "  (SELECT app from maxapps WHERE app = :1 OR originalapp = :1)"
		  + " AND groupname IN "
		  + "  (SELECT DISTINCT groupname from groupuser WHERE userid = :2)"
		  + " AND (optionname = 'READ' OR optionname = 'INSERT' OR optionname = 'SAVE')"
		  + ") OR (app IN "
		  + "  (SELECT intobjectname FROM MAXINTOBJDETAIL WHERE objectname IN "
		  + "     (SELECT maintbname FROM maxapps WHERE app = :1 OR originalapp = :1)"
		  + "      AND parentobjid IS null)"
		  + " AND groupname IN "
		  + "  (SELECT DISTINCT groupname from groupuser WHERE userid = :2)"
		  + " AND (optionname = 'READ' OR optionname = 'INSERT' OR optionname = 'SAVE')"
		  + ")";
		SqlFormat authSqlf = new SqlFormat(authWhere);
		// Binds :1 to the base application and :2 to the caller's user name, each typed by the
		// named table attribute.
		authSqlf.setObject(1, "MAXAPPS", "APP", baseApp);
		authSqlf.setObject(2, "MAXUSER", "USERID", userInfo.getUserName());

		appAuthSet.setWhere(authSqlf.format());
		
		ArrayList<String> result = new ArrayList<>();
		// Several option rows for one application collapse into one name, kept in first-seen
		// order; READ and SAVE rows for the same app yield one entry.
		for(MboRemote appAuth = appAuthSet.moveFirst(); appAuth != null; appAuth = appAuthSet.moveNext()){
			String app = appAuth.getString("APP");
			if(result.contains(app) == false){
				result.add(app);
			}
		}
		return result;
	}
	
}

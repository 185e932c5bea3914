/*
 * Builds the list of users that can be picked for the current profile. It refuses to open while
 * the current app record or the set behind the "user_table" bean has unsaved changes. It then asks
 * FldUserId which users are already new to the profile and whether the license seats are used up,
 * and narrows this bean's set with the criteria FldUserId returns. If seats are used up and no row
 * qualifies, it raises an error carrying the license user count, which is 0 when no license is
 * loaded.
 */
package com.vallezo.maximo.webclient.beans.notifyadm;

import com.vallezo.maximo.notify.FldUserId;
import com.vallezo.maximo.notify.util.License;
import com.vallezo.maximo.notify.util.LicenseManager;

import java.rmi.RemoteException;
import java.util.SortedSet;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.MultiselectDataBean;

public class SelectProfileUsersDataBean extends MultiselectDataBean {
  @Override
  public void initialize() throws RemoteException, MXException {
    super.initialize();

    if (clientSession.getCurrentApp().getDataBean().toBeSaved()) {
      throw new MXApplicationException("informer", "mustSaveProfileBeforeUse");
    }

    DataBean users = this.clientSession.getDataBean("user_table");

    MboSetRemote userSet = users.getMboSet();
    if (userSet.toBeSaved()) {
      throw new MXApplicationException("informer", "mustSaveProfileBeforeUse");
    }

    MboRemote profileMbo = this.clientSession.getCurrentApp().getDataBean().getMbo();
    SortedSet<String> existingNewUsers = FldUserId.Companion.existingNewUsers(profileMbo);
    boolean licenseSeatsDepleted = FldUserId.Companion.licenseSeatsDepleted(profileMbo, existingNewUsers);

    String sql = FldUserId.Companion.determineListCriteria(profileMbo, licenseSeatsDepleted, existingNewUsers, false);

    // Formatting against profileMbo fills any bind references in the returned criteria from the
    // profile record.
    getMboSet().setWhere(new SqlFormat(profileMbo, sql).format());

    // count() runs after setWhere, so it counts only the narrowed list, not every user.
    if (licenseSeatsDepleted && getMboSet().count() == 0) {
      License license = LicenseManager.INSTANCE.getLicense();
      int licenseCount = (license == null) ? 0 : license.getUserCount();
      throw new MXApplicationException("informer", "exceedLicenseUserCount", new Object[] { licenseCount });
    }
  }
}

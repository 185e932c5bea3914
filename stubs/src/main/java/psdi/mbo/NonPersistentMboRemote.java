/* Stand-in for the host's psdi.mbo.NonPersistentMboRemote: a record that is never written to the database. */
package psdi.mbo;

public interface NonPersistentMboRemote extends MboRemote {
}

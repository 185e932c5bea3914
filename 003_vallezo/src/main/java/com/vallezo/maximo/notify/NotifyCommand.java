/*
 * Business object for a post-processing command row whose CLASSNAME names a Command
 * implementation. getCommand() loads and instantiates that class by reflection. save() stamps
 * UPDATED and rewrites SAMPLE with a pretty-printed serialization of the populated command, or an
 * empty string on any error. delete() and undelete() extend to the COMMANDLINK rows and notify
 * DeleteTransactable. DeleteTransactable can create, store and read a per-row transactable through
 * the three accessor methods at the end.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.commands.Command;
import com.vallezo.maximo.notify.commands.CommandRegistrar;
import com.vallezo.maximo.notify.util.InformerClassUtils;
import com.vallezo.maximo.notify.util.InformerCommandSerializer;
import com.vallezo.maximo.notify.util.InformerObjectSerializer;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * This mbo represents notification commands for postprocessing.
 */
public class NotifyCommand extends Mbo
    implements NotifyCommandRemote, DeleteTransactableOwner<NotifyCommandDeleteTransactable> {
    /**
     * Starts as null and changes only through setDeleteTransactable.
     */
    private @Nullable NotifyCommandDeleteTransactable deleteTransactable;
    private static final long serialVersionUID = -8257865439410884039L;
    /**
     * Shared logger that getCommand() and save() use to report recoverable failures before they
     * fall back.
     */
    private static final MXLogger logger = NotifyConstants.INFORMER_LOGGER;

    /**
     * Constructor.
     *
     * @param ms
     * @throws RemoteException
     */
    public NotifyCommand(MboSet ms) throws RemoteException {
        super(ms);
    }

    /**
     * Gets the command associated with this row. If there is a recoverable error, this method will handle the
     * log output and return null.
     *
     * @return The post processing command.
     */
    @Override
    public Command getCommand() throws RemoteException, MXException {
        if (!this.isNull("CLASSNAME")) {
            try {
                // Needs a no-argument constructor. Any failure, including a class that does not
                // implement Command, is logged and ends in null.
                return (Command) InformerClassUtils.loadClass(this.getString("CLASSNAME")).getDeclaredConstructor()
                    .newInstance();
            } catch (Exception e) {
                logger.error(e);
            }
        } else {
            logger.error(
                "The command does not have a class name specified and therefore cannot provide a command object");
        }
        return null;
    }

    @Override
    protected void save() throws MXException, RemoteException {
        // Rows marked for deletion skip this block, so UPDATED and SAMPLE are not written on
        // delete.
        if (!this.toBeDeleted()) {
            setValue("UPDATED", MXServer.getMXServer().getDate());

            // serialize every time to override a user updated sample value
            String sample;
            try {
                // If getCommand() returns null, what follows depends on populateObject and
                // serialize; any exception they throw leaves SAMPLE empty.
                Command command = getCommand();
                CommandRegistrar.populateObject(command);
                sample =
                    InformerCommandSerializer.getInstance().serialize(this, command,
                        InformerObjectSerializer.MARSHAL_PPRINT);
            } catch (Exception e) {
                logger.error(e);
                sample = "";
            }
            // Written on every save, replacing any value a user typed into SAMPLE.
            this.setValue("SAMPLE", sample);
        }
        super.save();
    }

    @Override
    public void delete(long accessModifier) throws MXException, RemoteException {
        // super.delete() runs first, so the row is already marked deleted when DeleteTransactable
        // is notified. The linked COMMANDLINK rows are then reset with the same access flag.
        super.delete(accessModifier);
        DeleteTransactable.onDelete(this);
        DeleteTransactable.resetDeleteAll(this.getMboSet("COMMANDLINK"), accessModifier);
    }

    @Override
    public void undelete() throws MXException, RemoteException {
        super.undelete();
        DeleteTransactable.onUndelete(this);
        // The counterpart of delete(): the command and all of its COMMANDLINK rows are restored
        // together.
        this.getMboSet("COMMANDLINK").undeleteAll();
    }

    @Override
    public void setDeleteTransactable(@Nullable NotifyCommandDeleteTransactable transactable) {
        this.deleteTransactable = transactable;
    }

    @Override
    public @Nullable NotifyCommandDeleteTransactable getDeleteTransactable() {
        return this.deleteTransactable;
    }

    @Override
    public @NotNull NotifyCommandDeleteTransactable newDeleteTransactable() {
        // Returns a fresh transactable bound to this row; it is kept only if passed to
        // setDeleteTransactable.
        return new NotifyCommandDeleteTransactable(this);
    }
}

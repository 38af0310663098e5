/*
 * Declares one method per background job, each starting its command and handing back an
 * ObservableFuture the worker can observe for the outcome. Workers depend only on this interface,
 * not on how the commands are built or run.
 */
package ru.pelraro.logic.content;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import ru.pelraro.config.Configuration;
import ru.pelraro.logic.sync.PushFolderSyncWorker;
import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ObservableFuture;
import ru.pelraro.util.push.OrderPush;
import ru.pelraro.util.push.UpdatePaymentMetaPushMessage;

/**
 * The commands background workers run: each starts one command and returns its future.
 */
public interface WorkerCommandsProvider {

    /**
     * Unlike the others, the contact backup reports a CommandResult typed with Unit on both sides,
     * so the caller learns only success or failure and gets no data.
     */
    ObservableFuture<CommandResult<Unit, Unit>> backupContacts();

    ObservableFuture<CommandStatus<?>> sendAllPongRequests();

    ObservableFuture<CommandStatus<?>> runPeriodicSync();

    ObservableFuture<CommandStatus<?>> flushAnalyticsStorage();

    ObservableFuture<CommandStatus<?>> sendPong(String url);

    /**
     * Takes the set of entries the push folder worker holds and, like prefetchAccount, returns a
     * future of unspecified type rather than a CommandStatus.
     */
    ObservableFuture<?> syncPushFolders(Set<PushFolderSyncWorker.SyncEntry> cachedReplyIds);

    ObservableFuture<CommandStatus<?>> updatePaymentMeta(UpdatePaymentMetaPushMessage message);

    ObservableFuture<CommandStatus<?>> updateOrderStatus(OrderPush message);

    ObservableFuture<CommandStatus<?>> checkPackages(List<Configuration.PackageCheckerItem> packages);

    ObservableFuture<CommandStatus<?>> runOfflineSync(Bundle extras);

    ObservableFuture<?> prefetchAccount(String login);

    ObservableFuture<CommandStatus<?>> sendRadarLogs();

    ObservableFuture<CommandStatus<?>> startService(Intent intent);

    ObservableFuture<CommandStatus<?>> checkPushToken();

    ObservableFuture<CommandStatus<?>> runShrink();

    ObservableFuture<CommandStatus<?>> syncCancelledTransactions();

    ObservableFuture<CommandStatus<?>> executeRemoteCommand(Intent intent);

    ObservableFuture<CommandStatus<?>> runSync(Bundle params);
}

package ru.pelraro.mailapp.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Посредник между запросом - будь то, запрос списка доступных подписок или покупка, - и BillingClient.
 * После установки соединения с гугл сервисом (BillingClient.startConnection) и до закрытия этого соединения
 * вызвать методы для работы с подписками можно только после метода BillingClient.startConnection
 * поэтому, если выполняется {@link #run(BillingTask)} до подключения - все запросы складываются в очередь.
 * {@link #pendingTasks}, чтобы выполнить их после подключения.
 */
class BillingConnection {

    private final List<BillingTask> pendingTasks = new ArrayList<>();
    private final Lock lock = new ReentrantLock();
    private final BillingClient billingClient;
    private ConnectionState state = ConnectionState.DISCONNECTED;

    /***
     * Конструктор
     * @param billingClient клиент для статуса сервиса, обработки покупок и получения информации о покупках.
     */
    BillingConnection(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    /**
     * Запуск запроса или его установка в очередь для выполнения, если сервис еще не готов.
     * @param task запрос
     */
    public void run(BillingTask task) {
        // The task runs outside the lock, so a slow task never blocks other callers of run.
        if (tryRunImmediately(task)) {
            task.execute();
        }
    }

    /**
     * Returns true only when state is READY and the client's a() check also passes. Otherwise the
     * task is queued, and false tells run not to execute it now.
     */
    private boolean tryRunImmediately(BillingTask task) {
        lock.lock();

        try {
            boolean isReuseConnection = state == ConnectionState.READY && billingClient.a();
            if (isReuseConnection) {
                return true;
            } else {
                enqueue(task);
                return false;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The caller must hold the lock. Only a task queued while not CONNECTING starts a connection.
     * Later tasks just wait in pendingTasks, so one connect serves them all.
     */
    private void enqueue(BillingTask task) {
        pendingTasks.add(task);
        if (state != ConnectionState.CONNECTING) {
            state = ConnectionState.CONNECTING;
            connect();
        }
    }

    private void connect() {
        billingClient.a(new BillingClientStateListener() {
            @Override
            public void a(int responseCode) {
                // Any code other than OK fails every queued task through notifyFailure. There is
                // no retry.
                boolean isReady = responseCode == BillingClient.BillingResponse.OK;
                // The queue is copied and cleared under the lock, then the tasks run after it is
                // released. A task queued in between finds state no longer CONNECTING, so it
                // starts its own connection.
                List<BillingTask> tasks = drainPendingTasks(isReady);
                notifyTasks(tasks, isReady);
            }

            @Override
            public void a() {
                // This only marks the state. The next run sees it is not READY and connects again.
                lock.lock();
                try {
                    state = ConnectionState.DISCONNECTED;
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    private List<BillingTask> drainPendingTasks(boolean isReady) {
        lock.lock();
        List<BillingTask> tasks;
        try {
            state = isReady ? ConnectionState.READY : ConnectionState.DISCONNECTED;
            tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        } finally {
            lock.unlock();
        }
        return tasks;
    }

    private void notifyTasks(List<BillingTask> tasks, boolean isReady) {
        for (BillingTask task : tasks) {
            if (isReady) {
                task.execute();
            } else {
                task.notifyFailure();
            }
        }
    }

    private enum ConnectionState {
        READY,
        DISCONNECTED,
        CONNECTING
    }

}

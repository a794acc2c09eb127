/*
 * Bundles many unrelated deferred actions into one Runnable: the int kind picks a branch in run(),
 * and the three Object slots hold whatever that branch casts them to, so each kind must be paired
 * with objects of the matching types or run() throws ClassCastException. Kind 2 shows how branches
 * chain: it calls a Callable on the current thread, then posts a new kind-1 instance to a Handler
 * so the consumer gets the value on that Handler's thread. Kind 12 waits on a latch before opening
 * a transport socket. Any kind outside 0 to 12 runs one outlier-detection pass that ejects and
 * releases a balancer's address trackers.
 */
package app.tasks;

import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.n_2;
import androidx.fragment.app.o_2;
import androidx.fragment.app.w1_2;
import androidx.work.impl.r_2;
import androidx.work.impl.x_2;

import com.bumptech.glide.load.engine.q_2;
import com.google.common.base.b0_2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.r2_2;

import ejection.EjectionSettings;

import font.TypefaceCallbackHolder;

import framing.FrameReader;
import framing.FrameVariant;

import io.grpc.ChannelLogger.ChannelLogLevel;
import io.grpc.ConnectivityState;
import io.grpc.SecurityLevel;
import io.grpc.StatusException;
import io.grpc.b2_2;
import io.grpc.c2_2;
import io.grpc.i0_2;
import io.grpc.internal.f3_2;
import io.grpc.internal.o3_2;
import io.grpc.internal.p4_2;
import io.grpc.internal.s0_2;
import io.grpc.internal.u1_2;
import io.grpc.internal.w0_2;
import io.grpc.internal.x0_2;
import io.grpc.l1_2;
import io.grpc.okhttp.internal.framed.ErrorCode;
import io.grpc.okhttp.p_2;
import io.grpc.okhttp.v_2;
import io.grpc.z1_2;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okio.k_2;
import okio.m_2;

import outlier.AddressTracker;
import outlier.OutlierBalancer;
import outlier.OutlierConfig;
import outlier.OutlierEjector;
import outlier.RateEjector;
import outlier.TrackerMap;

import ui.ViewController;

public final class DispatchRunnable implements Runnable
{
    /**
     * Selects the branch in run() and the text in toString(); values 0 through 12 have their own
     * cases and every other value runs the outlier-detection pass.
     */
    public final int kind;
    /**
     * The slots carry no type of their own; their meaning depends on kind. For kind 2, extra0 is
     * the Callable, extra1 the consumer and extra2 the Handler.
     */
    public final Object extra0;
    public final Object extra1;
    public final Object extra2;

    /**
     * Takes extra2 first and kind second, which is why the kind-2 branch passes this as the
     * follow-up task's extra2 when it posts it.
     */
    public DispatchRunnable(Object extra2, int kind, Object extra0, Object extra1)
    {
        this.kind = kind;
        this.extra2 = extra2;
        this.extra0 = extra0;
        this.extra1 = extra1;
    }

    /**
     * Fixes kind to 5, the branch that calls i on the processor with params and listener.
     */
    public DispatchRunnable(r_2 processor, x_2 params, com.google.common.reflect.x_2 listener)
    {
        this.kind = 5;
        kotlin.collections.builders.c_2.l(processor, "processor");
        this.extra0 = processor;
        this.extra1 = params;
        this.extra2 = listener;
    }

    @Override
    public final void run()
    {
        switch (this.kind)
        {
            case 0:
            {
                // Kind 0 hands a Typeface to the holder's callback; a holder with a null callback
                // is skipped and nothing is called.
                TypefaceCallbackHolder runnable0 = (TypefaceCallbackHolder) this.extra0;
                androidx.work.impl.model.f_2 listener2 = null;
                Typeface ttype = (Typeface) this.extra1;
                if (runnable0.callback != null) listener2 = (androidx.work.impl.model.f_2) runnable0.callback;
                if (listener2 != null) listener2.O(ttype);
                break;
            }
            case 1:
            {
                // Kind 1 is the receiving half of kind 2: extra1, which may be null, goes to the
                // consumer in extra0.
                androidx.core.util.a listener3 = (androidx.core.util.a) this.extra0;
                listener3.accept(this.extra1);
                break;
            }
            case 2:
            {
                Callable<Object> callable0 = (Callable<Object>) this.extra0;
                Handler handler0 = (Handler) this.extra2;
                androidx.core.util.a listener4 = (androidx.core.util.a) this.extra1;
                Object value1;
                try
                {
                    // Any Exception from the Callable is swallowed and reported as a null value,
                    // so the consumer cannot tell a failure from a null result; an Error still
                    // propagates and nothing is posted.
                    value1 = callable0.call();
                }
                catch (Exception e)
                {
                    value1 = null;
                }

                // Constructor order makes this instance the new task's extra2, the consumer its
                // extra0 and the value its extra1, which is the layout kind 1 reads.
                handler0.post(new DispatchRunnable(this, 1, listener4, value1));
                break;
            }
            case 3:
            {
                // Acts only while the operation is still in the list, so running the task again,
                // or after the operation was removed elsewhere, does nothing.
                if (((List) this.extra0).contains((w1_2) this.extra1))
                {
                    ((List) this.extra0).remove((w1_2) this.extra1);
                    o_2 manager0 = (o_2) this.extra2;
                    w1_2 operation0 = (w1_2) this.extra1;
                    // getClass() throws NullPointerException on a null manager before the static
                    // o_2.j is reached.
                    manager0.getClass();
                    o_2.j(operation0);
                }
                break;
            }
            case 4:
            {
                ((n_2) this.extra0).a();
                // Level 2 is VERBOSE; checking it first means the message string is built only
                // when it will be printed.
                if (Log.isLoggable("FragmentManager", 2))
                    Log.v("FragmentManager", "Transition for operation " + (w1_2) this.extra1 + "has completed");
                break;
            }
            case 5:
            {
                ((r_2) this.extra0).i((x_2) this.extra1, (com.google.common.reflect.x_2) this.extra2);
                break;
            }
            case 6:
            {
                View view = (View) this.extra1;
                if (view != null) ((ViewController) this.extra2).getClass();
                break;
            }
            case 7:
            {
                ((c2_2) this.extra2).execute((b2_2) this.extra0);
                break;
            }
            case 8:
            {
                ((x0_2) this.extra2).f.start((io.grpc.j_2) this.extra0, (l1_2) this.extra1);
                break;
            }
            case 9:
            {
                ((w0_2) this.extra2).a.onClose((z1_2) this.extra0, (l1_2) this.extra1);
                break;
            }
            case 10:
            {
                // Runs the callback now if the state already changed, otherwise queues it
                o3_2 impl = (o3_2) this.extra2;
                // The listener is built before the state test but stored only in the else branch;
                // when it is not stored, the callback is handed straight to the executor.
                q_2 stateManager = impl.r;
                Runnable callback = (Runnable) this.extra0;
                Executor executor = impl.h;
                ConnectivityState source = (ConnectivityState) this.extra1;
                stateManager.getClass();
                b0_2.m(callback, "callback");
                b0_2.m(executor, "executor");
                b0_2.m(source, "source");
                s0_2 listener = new s0_2(callback, executor);
                // ConnectivityState is an enum, so != is an identity test: source IDLE with
                // current state READY runs the callback at once, while source READY with current
                // READY adds it to list b.
                if ((ConnectivityState) stateManager.a != source)
                {
                    executor.execute(callback);
                }
                else
                {
                    ((ArrayList) stateManager.b).add(listener);
                }
                break;
            }
            case 11:
            {
                f3_2 helper = (f3_2) this.extra2;
                o3_2 channel = helper.e;
                // Kind 11 acts only when extra2 is still the channel's current helper w; an update
                // from a replaced helper is dropped entirely.
                if (helper == channel.w)
                {
                    // The picker is stored in x and passed to D.i before the state check, so it is
                    // installed even when the new state is SHUTDOWN.
                    channel.x = (i0_2) this.extra0;
                    channel.D.i((i0_2) this.extra0);
                    ConnectivityState state = (ConnectivityState) this.extra1;
                    // SHUTDOWN is neither logged nor passed to r.c; every other state is logged at
                    // INFO and forwarded.
                    if (state != ConnectivityState.SHUTDOWN)
                    {
                        ((f3_2) this.extra2).e.N.f(ChannelLogLevel.INFO, "Entering {0} state with picker: {1}", state, (i0_2) this.extra0);
                        ((f3_2) this.extra2).e.r.c((ConnectivityState) this.extra1);
                    }
                }
                break;
            }
            case 12:
            {
                // Opens the transport socket once the latch is released, then installs the frame handler
                try {
                    ((CountDownLatch) this.extra0).await();
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag and carries on, so an interrupted wait still
                    // goes on to connect.
                    Thread.currentThread().interrupt();
                }
                io.grpc.okhttp.q_2 transport = (io.grpc.okhttp.q_2) this.extra2;
                // source starts over an io.grpc.okhttp.o_2 and is replaced by the socket's stream
                // only after every connection step succeeds, so the finally block always has a
                // source for its FrameReader.
                m_2 source = new m_2(new io.grpc.okhttp.o_2());
                SSLSession sslSession = null;
                Socket socket;
                try {
                    // With no proxy Q, factory A creates the socket for address a_2; otherwise
                    // q_2.h is given the target, the proxy address and the proxy's username and
                    // password.
                    if (transport.Q == null) {
                        socket = transport.A.createSocket(transport.a_2.getAddress(), transport.a_2.getPort());
                    } else {
                        if (!(transport.Q.getProxyAddress() instanceof InetSocketAddress)) {
                            // Throwing StatusException here sends this failure to transport.s with
                            // INTERNAL_ERROR instead of the generic transport.p path.
                            throw new StatusException(z1_2.l.g("Unsupported SocketAddress implementation " + String.valueOf(transport.Q.getProxyAddress().getClass())));
                        }
                        socket = io.grpc.okhttp.q_2.h(transport, transport.Q.getTargetAddress(), (InetSocketAddress) transport.Q.getProxyAddress(), transport.Q.getUsername(), transport.Q.getPassword());
                    }
                    // TLS is used only when factory B is set; the host handed to v_2.a is the
                    // parsed URI's host, or the raw authority string when the URI has no host.
                    if (transport.B != null) {
                        SSLSocketFactory factory = transport.B;
                        HostnameVerifier verifier = transport.C;
                        String authority = transport.b;
                        URI uri = u1_2.a(authority);
                        SSLSocket sslSocket = v_2.a(factory, verifier, socket, uri.getHost() != null ? uri.getHost() : authority, transport.l(), transport.F);
                        socket = sslSocket;
                        // Only this branch sets sslSession, so a null session later marks the
                        // connection as SecurityLevel.NONE.
                        sslSession = sslSocket.getSession();
                    }
                    // Disables Nagle's algorithm so small frames are written without waiting to be
                    // coalesced.
                    socket.setTcpNoDelay(true);
                    source = new m_2(k_2.b(socket));
                    ((io.grpc.okhttp.c_2) this.extra1).a(k_2.a(socket), socket);
                    io.grpc.c_2 attributes = transport.u;
                    attributes.getClass();
                    // Copies the current attributes u, adds the remote and local addresses, the
                    // SSL session and the security level, and stores the result back in u.
                    io.grpc.a builder = new io.grpc.a(attributes);
                    builder.c(io.grpc.i_2.a, socket.getRemoteSocketAddress());
                    builder.c(io.grpc.i_2.b, socket.getLocalSocketAddress());
                    builder.c(io.grpc.i_2.c, sslSession);
                    builder.c(io.grpc.internal.m_2.a, sslSession == null ? SecurityLevel.NONE : SecurityLevel.PRIVACY_AND_INTEGRITY);
                    transport.u = builder.a();
                }
                catch (StatusException status0) {
                    // Each failure path reports and returns, skipping the certificate block below,
                    // but the finally block still installs the frame handler first.
                    transport.s(0, ErrorCode.INTERNAL_ERROR, status0.getStatus());
                    return;
                }
                catch (Exception exception0) {
                    transport.p(exception0);
                    return;
                }
                finally {
                    ((FrameVariant) transport.g).getClass();
                    // t is assigned on every exit from the try, success or failure, reading from
                    // whichever source was in place at that moment.
                    transport.t = new p_2(transport, new FrameReader(source));
                }
                // The session is inspected under lock k; a peer whose certificates are unavailable
                // is logged at FINE rather than treated as a failure.
                synchronized (transport.k) {
                    transport.getClass();
                    if (sslSession != null) {
                        sslSession.getCipherSuite();
                        Certificate[] localCertificates = sslSession.getLocalCertificates();
                        if (localCertificates != null) {
                            Certificate localCertificate = localCertificates[0];
                        }
                        try {
                            Certificate[] peerCertificates = sslSession.getPeerCertificates();
                            if (peerCertificates != null) {
                                Certificate peerCertificate = peerCertificates[0];
                            }
                        }
                        catch (SSLPeerUnverifiedException certificate3) {
                            io.grpc.n0_2.d.log(Level.FINE, String.format("Peer cert not available for peerHost=%s", sslSession.getPeerHost()), certificate3);
                        }
                        transport.getClass();
                    }
                }
                break;
            }
            default:
            {
                // Starts a new detection interval by swapping each tracker's call counters
                OutlierBalancer manager = (OutlierBalancer) this.extra2;
                // timerStart is read once and used both as the ejection time and as the clock for
                // release, so every decision in this pass uses the same instant.
                manager.timerStart = ((p4_2) manager.timeProvider).a();
                for (AddressTracker bucket : (Collection<AddressTracker>) ((OutlierBalancer) this.extra2).trackers.map.values()) {
                    // After the swap, the counter that was active during the interval just ended
                    // sits in inactiveCounter, which both detectors below read.
                    bucket.inactiveCounter.n();
                    androidx.work.impl.model.e_2 enabled = bucket.activeCounter;
                    bucket.activeCounter = bucket.inactiveCounter;
                    bucket.inactiveCounter = enabled;
                }

                OutlierConfig config = (OutlierConfig) this.extra0;
                io.grpc.i_2 logger = (io.grpc.i_2) this.extra1;
                // Success-rate is added before failure-percentage, so it runs first and its
                // ejections count towards the maxEjectionPercent cap that the second detector
                // checks.
                r2_2 failureCalculators = ImmutableList.builder();
                if (config.successRateEjection != null) {
                    failureCalculators.s0(new RateEjector(config, logger, 1));
                }
                if (config.failurePercentageEjection != null) {
                    failureCalculators.s0(new RateEjector(config, logger, 0));
                }
                for (Iterator it = failureCalculators.v0().iterator(); it.hasNext();) {
                    OutlierEjector failureDetector = (OutlierEjector) it.next();
                    OutlierBalancer impl = (OutlierBalancer) this.extra2;
                    TrackerMap subchannelStats = impl.trackers;
                    long ejectionTimestampInNanos = impl.timerStart;
                    RateEjector ejector = (RateEjector) failureDetector;
                    io.grpc.i_2 detectorLogger = ejector.logger;
                    OutlierConfig detectorConfig = ejector.config;
                    switch (ejector.kind) {
                        case 0:
                        {
                            // Nothing happens unless at least minimumHosts candidates come back;
                            // the size check also stops a minimumHosts of zero from looping over
                            // an empty list.
                            ArrayList candidates = OutlierBalancer.trackersWithVolume(subchannelStats, detectorConfig.failurePercentageEjection.requestVolume.intValue());
                            EjectionSettings settings = detectorConfig.failurePercentageEjection;
                            if (candidates.size() >= settings.minimumHosts.intValue() && candidates.size() != 0) {
                                for (AddressTracker tracker : (ArrayList<AddressTracker>) candidates) {
                                    // The cap is rechecked before each tracker, so ejections made
                                    // earlier in this loop or by the other detector stop further
                                    // ones once ejectedPercentage reaches maxEjectionPercent.
                                    if (subchannelStats.ejectedPercentage() >= detectorConfig.maxEjectionPercent.intValue()) {
                                        break;
                                    }
                                    if (tracker.requestVolume() < settings.requestVolume.intValue()) {
                                        continue;
                                    }
                                    // threshold is a whole percent: 50 gives 0.5, so 30 counts in
                                    // inactiveCounter.c out of 50 requests (0.6) is an outlier,
                                    // while exactly 0.5 is not because the test is strict.
                                    double double4 = settings.threshold.intValue() / 100.0;
                                    if ((double) ((AtomicLong) tracker.inactiveCounter.c).get() / tracker.requestVolume() > double4) {
                                        detectorLogger.f(ChannelLogLevel.DEBUG, "FailurePercentage algorithm detected outlier: {0}, failureRate={1}", tracker, (double) ((AtomicLong) tracker.inactiveCounter.c).get() / tracker.requestVolume());
                                        // nextInt(100) yields 0 to 99, so enforcementPercentage
                                        // 100 always ejects a detected outlier, 0 never does, and
                                        // 30 ejects about 30 percent of the time; the outlier is
                                        // logged either way.
                                        if (new Random().nextInt(100) < settings.enforcementPercentage.intValue()) {
                                            tracker.eject(ejectionTimestampInNanos);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        default:
                        {
                            ArrayList candidates = OutlierBalancer.trackersWithVolume(subchannelStats, detectorConfig.successRateEjection.requestVolume.intValue());
                            EjectionSettings settings = detectorConfig.successRateEjection;
                            if (candidates.size() >= settings.minimumHosts.intValue() && candidates.size() != 0) {
                                // Mean and standard deviation divide by the candidate count, not
                                // count minus one: rates 0.9, 0.9 and 0.6 give mean 0.8 and stdev
                                // about 0.141.
                                ArrayList<Double> successRates = new ArrayList<Double>();
                                for (AddressTracker tracker : (ArrayList<AddressTracker>) candidates) {
                                    successRates.add(Double.valueOf(tracker.successRate()));
                                }
                                double sum = 0.0;
                                for (Double rate : successRates) {
                                    sum = rate + sum;
                                }
                                double mean = sum / successRates.size();
                                double double1 = 0.0;
                                for (Double double2 : successRates) {
                                    double deviation = double2 - mean;
                                    double1 = deviation * deviation + double1;
                                }
                                double stdev = Math.sqrt(double1 / successRates.size());
                                // threshold is in thousandths of a standard deviation: 1900 means
                                // 1.9, so mean 0.8 and stdev 0.141 require about 0.531, and only
                                // trackers strictly below that are outliers.
                                double double3 = mean - settings.threshold.intValue() / 1000.0F * stdev;
                                for (AddressTracker tracker : (ArrayList<AddressTracker>) candidates) {
                                    if (subchannelStats.ejectedPercentage() >= detectorConfig.maxEjectionPercent.intValue()) {
                                        break;
                                    }
                                    if (tracker.successRate() < double3) {
                                        detectorLogger.f(ChannelLogLevel.DEBUG,
                                        "SuccessRate algorithm detected outlier: {0}. Parameters: successRate={1}, mean={2}, stdev={3}, requiredSuccessRate={4}", tracker, tracker.successRate(), mean, stdev, double3);
                                        if (new Random().nextInt(100) < settings.enforcementPercentage.intValue()) {
                                            tracker.eject(ejectionTimestampInNanos);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                OutlierBalancer balancer = (OutlierBalancer) this.extra2;
                TrackerMap trackers = balancer.trackers;
                Long timerStart = balancer.timerStart;
                // Decay and release run after both detectors have finished, so the cap checks
                // above saw every ejection that was still in force.
                for (AddressTracker bucket2 : (Collection<AddressTracker>) trackers.map.values()) {
                    if (!bucket2.isEjected()) {
                        // A tracker that is not ejected has its ejectionCount lowered by one per
                        // pass, never below zero, so only ejections close together lengthen the
                        // next ejection time.
                        bucket2.ejectionCount = (bucket2.ejectionCount == 0) ? 0 : (bucket2.ejectionCount - 1);
                    }
                    if (bucket2.isEjected()) {
                        long now = timerStart;
                        // Release comes once now passes ejectionTime plus baseEjectionTime times
                        // ejectionCount, capped at the larger of base and max: base 10, max 300
                        // and count 3 wait 30; count 50 would wait 500 but is capped at 300.
                        long max = Math.max(bucket2.config.baseEjectionTime.longValue(), bucket2.config.maxEjectionTime.longValue());
                        if (now > Math.min(bucket2.config.baseEjectionTime.longValue() * bucket2.ejectionCount, max) + bucket2.ejectionTime) {
                            bucket2.uneject();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public final String toString()
    {
        switch (this.kind)
        {
            // Only kind 7 has its own description, built from the Runnable in extra1; every other
            // kind falls back to Object.toString.
            case 7:
                return ((Runnable) this.extra1).toString() + "(scheduled in SynchronizationContext)";
        }
        return super.toString();
    }
}

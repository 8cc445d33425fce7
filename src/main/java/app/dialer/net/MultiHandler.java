package app.dialer.net;

import android.animation.Animator;
import android.database.Cursor;
import android.graphics.Rect;
import android.support.v4.media.session.i_2;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.p2_2;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.m2_2;
import androidx.lifecycle.n0_2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.internal.ScrimInsetsFrameLayout;
import com.google.android.material.internal.h0_2;
import com.google.android.material.internal.i0_2;
import com.google.android.material.internal.j0_2;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.navigationrail.NavigationRailView;
import com.google.i18n.phonenumbers.Phonemetadata$PhoneNumberDesc;
import com.elvalio.commons.logging.Log;
import com.elvalio.commons.logging.LogFactory;
import com.elvalio.commons.logging.impl.Jdk14Logger;
import com.elvalio.http.Header;
import com.elvalio.http.HttpHost;
import com.elvalio.http.auth.AuthProtocolState;
import com.elvalio.http.auth.MalformedChallengeException;
import com.elvalio.http.conn.ConnectTimeoutException;
import com.elvalio.http.conn.HttpInetSocketAddress;
import com.elvalio.itelmobiledialer.newMessaging.MessagePart;
import com.elvalio.itelmobiledialer.service.DialerService;

import accessibility.ViewCommand;

import adapter.ContextAdapter;

import app.dialer.callbridge.NetworkDetector;
import app.dialer.callbridge.StunCallback;
import app.inputmethod.CallbackDispatcher;

import auth.AuthScheme;
import auth.AuthState;

import authimpl.AuthCache;
import authimpl.DefaultAuthStrategy;

import charset.Charsets;

import client.AuthStrategy;

import contact.PresenceEntry;

import content.Loader;

import graphics.Insets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import loader.LoaderCallbacks;

import logging.Logger2;

import menu.AccountSettings;
import menu.ResumeWaiter;

import model.BankList;
import model.LoaderFactory;
import model.MultiLoaderFactory;

import okhttp3.a0_2;
import okhttp3.y_2;
import okhttp3.z_2;

import params.HttpParams;

import presence.PresenceCache;
import presence.PresenceLoader;

import protocol.ClientContext;
import protocol.HttpContext;

import response.HttpResponse;

import scheme.SchemeRegistry;
import scheme.SocketFactory;

import snackbar.SnackbarDismissListener;
import snackbar.TransientBar;

import swipe.DismissListener;

import util.FrameEncoder;

/**
 * Shared callback implementation; what {@link #target} holds depends on {@link #kind}.
 */
public final class MultiHandler implements LoaderFactory, OnApplyWindowInsetsListener, ViewCommand, h0_2,
        AccountSettings, SocketFactory, LoaderCallbacks, p2_2 {
    /**
     * Selects which behavior each callback runs and what type target must hold; every method casts
     * target without checking, so a mismatch fails with ClassCastException.
     */
    public int kind;

    public Object target;

    /**
     * Kind 21 owns a fresh regex cache, which getCachedPattern reads through target.
     */
    public MultiHandler() {
        this.kind = 21;
        this.target = new com.google.i18n.phonenumbers.internal.a();
    }

    /**
     * No check that obj fits kind; a wrong pairing surfaces only at the first cast.
     */
    public MultiHandler(int i_, Object obj) {
        this.kind = i_;
        this.target = obj;
    }

    @Override
    public final Socket connectSocket(Socket socket, HttpInetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpParams params) throws IOException {
        FrameEncoder.checkNotNull("HTTP parameters", params);
        Socket socket2 = socket != null ? socket : new Socket();
        if (localAddress != null) {
            socket2.setReuseAddress(params.getBooleanParameter("http.socket.reuseaddr", false));
            socket2.bind(localAddress);
        }
        int intParameter = params.getIntParameter("http.connection.timeout", 0);
        int intParameter2 = params.getIntParameter("http.socket.timeout", 0);
        try {
            // The read timeout is set before connecting so the returned socket already has it.
            socket2.setSoTimeout(intParameter2);
            socket2.connect(remoteAddress, intParameter);
            return socket2;
        } catch (SocketTimeoutException socketTimeoutException) {
            throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
        }
    }

    @Override
    public final Loader createQueryEvent(int i) {
        PresenceCache cache = (PresenceCache) this.target;
        cache.loadState = 1;
        return new PresenceLoader(this, cache.context, 0);
    }

    @Override
    public final Socket newSocket() {
        return new Socket();
    }

    @Override
    public final boolean isSocketReusable(Socket socket) {
        return false;
    }

    @Override
    public final boolean perform(View view) {
        boolean dismissable = ((SwipeDismissBehavior) this.target).w(view);
        if (dismissable) {
            Method method = ViewCompat.a;
            boolean isRtl = view.getLayoutDirection() == 1;
            int swipeDirection = ((SwipeDismissBehavior) this.target).j;
            // Slide the view out towards the side the swipe direction allows
            ViewCompat.m(view, swipeDirection == 0 && isRtl || swipeDirection == 1 && !isRtl ? -view.getWidth() : view.getWidth());
            view.setAlpha(0.0F);
            DismissListener listener = ((SwipeDismissBehavior) this.target).g;
            if (listener != null) {
                ((SnackbarDismissListener) listener).onDismiss(view);
            }
            return true;
        }
        return false;
    }

    @Override
    public final void onDataReset(Loader loader) {
        if (6276 == loader.id) {
            PresenceCache cache = (PresenceCache) this.target;
            cache.loadState = -1;
            cache.byId.clear();
            ((PresenceCache) this.target).byNumber.clear();
        }
    }

    @Override
    public final void onQueryComplete(Loader loader, Object obj) {
        Cursor cursor = (Cursor) obj;
        if (6276 == loader.id) {
            if (!(cursor == null || !cursor.moveToFirst())) {
                do {
                    PresenceEntry entry = new PresenceEntry();
                    entry.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    entry.number = cursor.getString(cursor.getColumnIndex("number"));
                    entry.presenceState = cursor.getInt(cursor.getColumnIndex("presencestate"));
                    entry.presenceNote = cursor.getString(cursor.getColumnIndex("presencenote"));
                    PresenceCache cache = (PresenceCache) this.target;
                    synchronized (cache.byId) {
                        ((PresenceCache) this.target).byId.put((long) entry.id, entry);
                    }
                    PresenceCache cache2 = (PresenceCache) this.target;
                    synchronized (cache2.byNumber) {
                        ((PresenceCache) this.target).byNumber.put((String) entry.number, entry);
                    }
                } while (cursor.moveToNext());
            }
            ((PresenceCache) this.target).loadState = 0;
        }
    }

    @Override
    public final BankList createModelLoader(MultiLoaderFactory factory) {
        return new GlideUrlLoader((i_2) this.target);
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        m2_2 impl = insets.a;
        switch (this.kind) {
            case 2:
                AppBarLayout appBarLayout = (AppBarLayout) this.target;
                Method method = ViewCompat.a;
                WindowInsetsCompat newInsets = null;
                // Insets are kept only when the bar fits system windows, and null otherwise, so
                // Objects.equals compares against null when it does not.
                if (appBarLayout.getFitsSystemWindows()) {
                    newInsets = insets;
                }
                // Relayout happens only on an actual change, avoiding a layout pass per inset
                // dispatch.
                if (!Objects.equals(appBarLayout.l, newInsets)) {
                    appBarLayout.l = newInsets;
                    appBarLayout.setWillNotDraw(!(appBarLayout.z != null && appBarLayout.f() > 0));
                    appBarLayout.requestLayout();
                }
                return insets;
            case 3:
                CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) this.target;
                Method method2 = ViewCompat.a;
                WindowInsetsCompat toolbarInsets = insets;
                if (!collapsingToolbarLayout.getFitsSystemWindows()) {
                    toolbarInsets = null;
                }
                if (!Objects.equals(collapsingToolbarLayout.E, toolbarInsets)) {
                    collapsingToolbarLayout.E = toolbarInsets;
                    collapsingToolbarLayout.requestLayout();
                }
                // Unlike case 2, this returns impl.c() rather than the incoming insets.
                return impl.c();
            case 12:
                ScrimInsetsFrameLayout scrimLayout = (ScrimInsetsFrameLayout) this.target;
                // The rect is allocated lazily on the first dispatch and reused afterwards.
                if (scrimLayout.g == null) {
                    scrimLayout.g = new Rect();
                }
                ((ScrimInsetsFrameLayout) this.target).g.set(insets.b(), insets.d(), insets.c(), insets.a());
                ((ScrimInsetsFrameLayout) this.target).a(insets);
                ((ScrimInsetsFrameLayout) this.target).setWillNotDraw(impl.j().equals(Insets.NONE) || ((ScrimInsetsFrameLayout) this.target).c == null);
                // Redraw is posted because setWillNotDraw alone does not repaint.
                ViewCompat.postInvalidateOnAnimation((ScrimInsetsFrameLayout) this.target);
                return impl.c();
            default:
                ((TransientBar) this.target).extraBottomInset = insets.a();
                ((TransientBar) this.target).extraLeftInset = insets.b();
                ((TransientBar) this.target).extraRightInset = insets.c();
                ((TransientBar) this.target).updateMargins();
                return insets;
        }
    }

    /**
     * Returns true when options were selected or a handshake continues; false on no challenges,
     * failure, no options, or a malformed challenge.
     */
    public final boolean handleAuthChallenge(HttpHost httpHost, HttpResponse response, AuthStrategy authStrategy, AuthState authState, HttpContext context) {
        boolean handled = false;
        try {
            if (((Log) this.target).isDebugEnabled()) {
                ((Log) this.target).debug(httpHost.toHostString() + " requested authentication");
            }
            DefaultAuthStrategy strategy = (DefaultAuthStrategy) authStrategy;
            HashMap challenges = strategy.getChallenges(response);
            if (challenges.isEmpty()) {
                ((Log) this.target).debug("Response contains no authentication challenges");
            } else {
                AuthScheme scheme = authState.scheme;
                selection: {
                    switch (authState.protocolState) {
                        case CHALLENGED:
                        case HANDSHAKE:
                            if (scheme == null) {
                                ((Log) this.target).debug("Auth scheme is null");
                                strategy.authFailed(httpHost, context);
                                authState.reset();
                                authState.setState(AuthProtocolState.FAILURE);
                                return false;
                            }
                            // falls through to process the challenge for the current scheme
                        case UNCHALLENGED: {
                            if (scheme == null) {
                                break;
                            }
                            // The lookup uses the scheme name lower-cased with Locale.ROOT, so the
                            // device locale cannot alter it.
                            Header challenge = (Header) challenges.get(scheme.getSchemeName().toLowerCase(Locale.ROOT));
                            if (challenge == null) {
                                // The server no longer offers this scheme, so state is reset and a
                                // fresh selection follows.
                                authState.reset();
                                break;
                            }
                            ((Log) this.target).debug("Authorization challenge processed");
                            scheme.processChallenge(challenge);
                            if (!scheme.isComplete()) {
                                authState.setState(AuthProtocolState.HANDSHAKE);
                                // Handshake still in progress: skips option selection, keeps the
                                // current scheme and returns true.
                                break selection;
                            }
                            ((Log) this.target).debug("Authentication failed");
                            strategy.authFailed(httpHost, context);
                            authState.reset();
                            authState.setState(AuthProtocolState.FAILURE);
                            return false;
                        }
                        case SUCCESS:
                            // A new challenge after success restarts selection from a clean state.
                            authState.reset();
                            break;
                        case FAILURE:
                            return false;
                        default:
                            break;
                    }
                    LinkedList options = strategy.select(challenges, httpHost, response, context);
                    if (options.isEmpty()) {
                        return false;
                    }
                    if (((Log) this.target).isDebugEnabled()) {
                        ((Log) this.target).debug("Selected authentication options: " + options);
                    }
                    // A new selection clears scheme and credentials so the next request picks from
                    // options.
                    authState.setState(AuthProtocolState.CHALLENGED);
                    FrameEncoder.checkNotEmpty(options, "Queue of auth options");
                    authState.options = options;
                    authState.scheme = null;
                    authState.credentials = null;
                }
                handled = true;
            }
        } catch (MalformedChallengeException e) {
            if (((Log) this.target).isWarnEnabled()) {
                ((Log) this.target).warn("Malformed challenge: " + e.getMessage());
            }
            // After a malformed challenge, state is reset and false is returned.
            authState.reset();
        }
        return handled;
    }

    public final void removeConversationIfSize(Long l, int i) {
        // The entry is dropped only when its list size equals i exactly.
        if (((List) ((n0_2) this.target).a.get(l)).size() == i) {
            ((n0_2) this.target).a.remove(l);
        }
    }

    /**
     * Failure dispatches the same IP_CHECK_COMPLETE as success, so the callback fires on both
     * paths.
     */
    public final void onCallFailure(okhttp3.internal.connection.j_2 call, IOException e) {
        Object[] objArr = new Object[0];
        Logger2.tree.logError(e, "onFailure", objArr);
        call.d();
        StunCallback callback = ((NetworkDetector) this.target).callback;
        int code = DialerService.IP_CHECK_COMPLETE;
        ((CallbackDispatcher) callback).handleEvent(code);
    }

    /**
     * The source is closed on both paths, passing the throwable when reading fails. On IOException
     * detectedIp keeps its old value; other exceptions propagate and skip the dispatch.
     */
    public final void handleIpResponse(y_2 response) {
        try {
            a0_2 body = response.l;
            okio.h_2 source = ((z_2) body).h;
            String ip;
            try {
                ip = source.F(Charsets.detect(source, body.b()));
            } catch (Throwable t) {
                FrameEncoder.closeFinally(source, t);
                throw t;
            }
            FrameEncoder.closeFinally(source, null);
            // Surrounding whitespace in the body is trimmed before storing.
            Logger2.log("Detected IP: %s", NetworkDetector.detectedIp = ip.trim());
        } catch (IOException e) {
            Logger2.logError(e);
        }
        StunCallback callback = ((NetworkDetector) this.target).callback;
        int code = DialerService.IP_CHECK_COMPLETE;
        ((CallbackDispatcher) callback).handleEvent(code);
    }

    @Override
    public final void onRequestComplete(ResumeWaiter resumeWaiter) {
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets, i0_2 padding) {
        switch (this.kind) {
            case 5:
                BottomAppBar bottomAppBar = (BottomAppBar) this.target;
                // Each side is tracked only when its flag is set. Only u0 and t0 changes trigger
                // the re-layout below; s0 is stored silently.
                if (bottomAppBar.m0) {
                    bottomAppBar.s0 = insets.a();
                }
                BottomAppBar bottomAppBar2 = (BottomAppBar) this.target;
                boolean z = false;
                if (bottomAppBar2.n0) {
                    z = bottomAppBar2.u0 != insets.b();
                    ((BottomAppBar) this.target).u0 = insets.b();
                }
                BottomAppBar bottomAppBar3 = (BottomAppBar) this.target;
                boolean z2 = false;
                if (bottomAppBar3.o0) {
                    z2 = bottomAppBar3.t0 != insets.c();
                    ((BottomAppBar) this.target).t0 = insets.c();
                }
                if (z || z2) {
                    // A running animation is cancelled before M and L recompute.
                    Animator animator = ((BottomAppBar) this.target).e0;
                    if (animator != null) {
                        animator.cancel();
                    }
                    ((BottomAppBar) this.target).M();
                    ((BottomAppBar) this.target).L();
                }
                return insets;
            case 6:
                padding.d += insets.a();
                Method method = ViewCompat.a;
                // In RTL, b and c swap targets. Example: b=10, c=20, RTL adds 20 to padding.a and
                // 10 to padding.c.
                boolean z3 = view.getLayoutDirection() == 1;
                int b = insets.b();
                int c = insets.c();
                padding.a += z3 ? c : b;
                padding.c += z3 ? b : c;
                padding.applyToView(view);
                return insets;
            default:
                Insets systemBars = insets.a.f(7);
                NavigationRailView navigationRailView = (NavigationRailView) this.target;
                boolean booleanValue;
                // Each side uses its explicit Boolean override (m, n, o) when non-null, else
                // fitsSystemWindows.
                if (navigationRailView.m != null) {
                    booleanValue = navigationRailView.m;
                } else {
                    Method method1 = ViewCompat.a;
                    booleanValue = navigationRailView.getFitsSystemWindows();
                }
                if (booleanValue) {
                    padding.b += systemBars.top;
                }
                NavigationRailView navigationRailView2 = (NavigationRailView) this.target;
                boolean booleanValue2;
                if (navigationRailView2.n != null) {
                    booleanValue2 = navigationRailView2.n;
                } else {
                    Method method2 = ViewCompat.a;
                    booleanValue2 = navigationRailView2.getFitsSystemWindows();
                }
                if (booleanValue2) {
                    padding.d += systemBars.bottom;
                }
                NavigationRailView navigationRailView3 = (NavigationRailView) this.target;
                boolean booleanValue3;
                if (navigationRailView3.o != null) {
                    booleanValue3 = navigationRailView3.o;
                } else {
                    Method method3 = ViewCompat.a;
                    booleanValue3 = navigationRailView3.getFitsSystemWindows();
                }
                if (booleanValue3) {
                    padding.a += j0_2.h(view) ? systemBars.right : systemBars.left;
                }
                padding.applyToView(view);
                return insets;
        }
    }

    /**
     * Falls back to str when no list exists or it is empty; otherwise it returns the first part's
     * note.
     */
    public final String getPresenceNote(String str, long j) {
        List list = (List) ((n0_2) this.target).a.get(Long.valueOf(j));
        return (list == null || list.size() == 0) ? str : ((MessagePart) list.get(0)).note;
    }

    /**
     * Compilation happens outside the lock, so concurrent misses on one string may each compile
     * and store an equivalent Pattern.
     */
    public final Pattern getCachedPattern(String str) {
        com.google.i18n.phonenumbers.internal.a regexCache = (com.google.i18n.phonenumbers.internal.a) this.target;
        Object cached;
        synchronized (regexCache) {
            cached = regexCache.a.get(str);
        }
        Pattern pattern2 = (Pattern) cached;
        if (pattern2 == null) {
            pattern2 = Pattern.compile(str);
            ((com.google.i18n.phonenumbers.internal.a) this.target).a(str, pattern2);
        }
        return pattern2;
    }

    /**
     * Returns true only when the status equals the strategy's challenge code. A challenge after
     * success is reported to the strategy as a failure.
     */
    public final boolean handleAuthResponse(HttpHost httpHost, HttpResponse response, AuthStrategy authStrategy, AuthState authState, HttpContext context) {
        DefaultAuthStrategy strategy = (DefaultAuthStrategy) authStrategy;
        int statusCode = response.getStatusLine().getStatusCode();
        int challengeCode = strategy.challengeCode;
        boolean z = true;
        if (statusCode == challengeCode) {
            ((Log) this.target).debug("Authentication required");
            if (authState.protocolState == AuthProtocolState.SUCCESS) {
                strategy.authFailed(httpHost, context);
            }
        } else {
            switch (authState.protocolState) {
                case CHALLENGED:
                case HANDSHAKE: {
                    ((Log) this.target).debug("Authentication succeeded");
                    authState.setState(AuthProtocolState.SUCCESS);
                    AuthScheme scheme = authState.scheme;
                    FrameEncoder.checkNotNull("Host", httpHost);
                    FrameEncoder.checkNotNull("Auth scheme", scheme);
                    ClientContext clientContext = ContextAdapter.adapt(context);
                    // Only completed Basic schemes are cached
                    if (!scheme.isComplete() || !scheme.getSchemeName().equalsIgnoreCase("Basic")) {
                        break;
                    }
                    AuthCache authCache = (AuthCache) clientContext.getAttribute(AuthCache.class, "http.auth.auth-cache");
                    if (authCache == null) {
                        authCache = new AuthCache();
                        clientContext.setAttribute("http.auth.auth-cache", authCache);
                    }
                    Log strategyLog = strategy.log;
                    if (strategyLog.isDebugEnabled()) {
                        strategyLog.debug("Caching '" + scheme.getSchemeName() + "' auth scheme for " + httpHost);
                    }
                    Log cacheLog = authCache.log;
                    // The scheme is cached as serialized bytes keyed by host. Non-serializable
                    // schemes and serialization errors are only logged, and nothing is stored.
                    if (scheme instanceof Serializable) {
                        try {
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                            objectOutputStream.writeObject(scheme);
                            objectOutputStream.close();
                            authCache.entries.put(authCache.getKey(httpHost), byteArrayOutputStream.toByteArray());
                        } catch (IOException e) {
                            if (cacheLog.isWarnEnabled()) {
                                cacheLog.warn("Unexpected I/O error while serializing auth scheme", e);
                            }
                        }
                        break;
                    }
                    if (cacheLog.isDebugEnabled()) {
                        cacheLog.debug("Auth scheme " + String.valueOf(scheme.getClass()) + " is not serializable");
                    }
                    break;
                }
                case SUCCESS:
                    break;
                default:
                    // Any state other than CHALLENGED, HANDSHAKE or SUCCESS returns to
                    // UNCHALLENGED.
                    authState.setState(AuthProtocolState.UNCHALLENGED);
                    break;
            }
            z = false;
        }
        return z;
    }

    /**
     * An empty pattern never matches. target must be a MultiHandler holding a regex cache, as kind
     * 20 builds.
     */
    public final boolean matchesNationalNumber(CharSequence charSequence, Phonemetadata$PhoneNumberDesc desc) {
        String nationalNumberPattern = desc.getNationalNumberPattern();
        if (nationalNumberPattern.length() == 0) {
            return false;
        }
        Matcher matcher = ((MultiHandler) this.target).getCachedPattern(nationalNumberPattern).matcher(charSequence);
        // The result equals a full match; lookingAt just rejects early when the prefix already
        // fails.
        return matcher.lookingAt() ? matcher.matches() : false;
    }

    /**
     * Sorts the stored list in place, so its stored order changes. MessagePart must be Comparable.
     */
    public final String buildMessageText(Long l) {
        List list = (List) ((n0_2) this.target).a.get(l);
        Collections.sort(list);
        StringBuilder sb = new StringBuilder();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            sb.append(((MessagePart) it.next()).text);
        }
        return sb.toString();
    }

    public final void addMessage(Long l, int i, String str, String str2) {
        MessagePart part = new MessagePart();
        part.index = i;
        part.text = str;
        part.note = str2;
        ((n0_2) this.target).a(l, part);
    }

    @Override
    public final boolean onNavigationItemSelected(ResumeWaiter resumeWaiter, MenuItem menuItem) {
        switch (this.kind) {
            case 14:
                int j = com.google.android.material.navigation.m_2.j;
                return false;
            default:
                return false;
        }
    }

    public MultiHandler(int kind) {
        this.kind = kind;
        switch (kind) {
            case 9:
                // target stays unset for this kind
                break;
            case 20:
                this.target = new MultiHandler();
                break;
            case 22:
                this.target = null;
                break;
            case 26:
                // Kind 26 holds the store used by the message methods.
                this.target = new n0_2(4);
                break;
            default:
                // Every unlisted kind gets an i_2, which createModelLoader uses as a URL cache.
                this.target = new i_2();
                break;
        }
    }

    public MultiHandler(SwipeDismissBehavior swipeDismissBehavior) {
        this.kind = 19;
        // Clamping keeps both values within [0, 1].
        swipeDismissBehavior.l = Math.min(Math.max(0.0f, 0.1f), 1.0f);
        swipeDismissBehavior.m = Math.min(Math.max(0.0f, 0.6f), 1.0f);
        // perform reads j as the swipe direction; 0 slides right in LTR.
        swipeDismissBehavior.j = 0;
    }

    public MultiHandler(ViewGroup viewGroup) {
        this.kind = 13;
        // Kind 13 holds the group's overlay, not the group.
        this.target = viewGroup.getOverlay();
    }

    public MultiHandler(MaterialButtonToggleGroup materialButtonToggleGroup) {
        this(7, materialButtonToggleGroup);
    }

    public MultiHandler(Jdk14Logger jdk14Logger) {
        this.kind = 23;
        // A null argument is replaced by a logger named after this class.
        if (jdk14Logger == null) {
            PrintStream printStream = LogFactory.diagnostics;
            String name = MultiHandler.class.getName();
            jdk14Logger = new Jdk14Logger(name);
        }
        this.target = jdk14Logger;
    }

    public MultiHandler(SchemeRegistry schemeRegistry) {
        this.kind = 24;
        FrameEncoder.checkNotNull("Scheme registry", schemeRegistry);
        this.target = schemeRegistry;
    }

    /**
     * Kind 25 serves the presence loader callbacks.
     */
    public MultiHandler(PresenceCache presenceCache) {
        this(25, presenceCache);
    }
}

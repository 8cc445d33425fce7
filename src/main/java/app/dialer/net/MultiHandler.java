/*
 * Collects many unrelated library callbacks in one class: plain socket creation, loading presence
 * rows into a cache, an accessibility swipe-dismiss action, window-inset handling, HTTP
 * authentication state changes, assembling multi-part messages, IP-check callbacks, cached regex
 * lookup and phone-number pattern matching. Every method casts the shared target to the one type
 * it expects, and the constructors pair each target with a kind number that picks the branch in
 * the inset callbacks. Presence loading runs onCreateLoader, then onLoadFinished or onLoaderReset,
 * and these set the cache's loadState to 1, 0 and -1. Message parts are added with addMessage
 * before buildMessageText, getPresenceNote or removeConversationIfSize read the same map.
 */
package app.dialer.net;

import android.animation.Animator;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.internal.ScrimInsetsFrameLayout;
import com.google.android.material.internal.ViewUtils;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.navigationrail.NavigationRailView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.i18n.phonenumbers.Phonemetadata;
import com.google.i18n.phonenumbers.internal.RegexCache;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.Jdk14Logger;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthOption;
import org.apache.http.auth.AuthProtocolState;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.client.AuthCache;
import org.apache.http.client.AuthenticationStrategy;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;
import com.elvalio.itelmobiledialer.newMessaging.MessagePart;
import com.elvalio.itelmobiledialer.service.DialerService;

import app.dialer.callbridge.NetworkDetector;
import app.dialer.callbridge.StunCallback;
import app.inputmethod.CallbackDispatcher;

import contact.PresenceEntry;

import androidx.core.graphics.Insets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.Logger2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import presence.PresenceCache;
import presence.PresenceLoader;


/**
 * Shared callback implementation; what {@link #target} holds depends on {@link #kind}.
 */
public final class MultiHandler implements OnApplyWindowInsetsListener, AccessibilityViewCommand, ViewUtils.OnApplyWindowInsetsListener,
        MenuBuilder.Callback, SchemeSocketFactory, LoaderManager.LoaderCallbacks<Cursor>, Callback {
    /**
     * Picks the branch in both onApplyWindowInsets overloads (2, 3 and 12 in the first; 5 and 6 in
     * the second) and records which constructor built the instance; other methods ignore it.
     */
    public int kind;

    /**
     * Each method casts this to the one type it needs, so calling a method whose type doesn't
     * match the target's fails with ClassCastException at that cast.
     */
    public Object target;

    /**
     * Pairs kind 21 with a RegexCache of size 100, the target getCachedPattern expects; the kind
     * 20 constructor nests one of these so matchesNationalNumber can reach the cache.
     */
    public MultiHandler() {
        this.kind = 21;
        this.target = new RegexCache(100);
    }

    /**
     * No check that target fits kind; a wrong pairing surfaces only at the first cast.
     */
    public MultiHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Plain socket factory: reuses the passed socket or makes a new one, binds it only when a
     * local address is given, then connects. Both timeouts default to 0, which Java sockets treat
     * as no timeout; Args.notNull rejects null params with IllegalArgumentException.
     */
    @Override
    public final Socket connectSocket(Socket socket, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpParams params) throws IOException {
        Args.notNull(params, "HTTP parameters");
        Socket socket2 = socket != null ? socket : new Socket();
        if (localAddress != null) {
            // Address reuse must be set before bind to take effect, so this must stay ahead of the
            // bind call.
            socket2.setReuseAddress(params.getBooleanParameter("http.socket.reuseaddr", false));
            socket2.bind(localAddress);
        }
        int intParameter = params.getIntParameter("http.connection.timeout", 0);
        int intParameter2 = params.getIntParameter("http.socket.timeout", 0);
        try {
            // The read timeout is set before connecting so it already holds for the first read
            // after the connection opens.
            socket2.setSoTimeout(intParameter2);
            socket2.connect(remoteAddress, intParameter);
            return socket2;
        } catch (SocketTimeoutException socketTimeoutException) {
            // A timeout during connect is rethrown as ConnectTimeoutException so callers can tell
            // a connect timeout from a read timeout; other IOExceptions pass through unchanged.
            throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
        }
    }

    /**
     * Marks the cache as loading (state 1) and builds the loader with this as its callbacks; the
     * id and bundle are not checked, unlike the two callbacks below, which act only on id 6276.
     */
    @Override
    public final Loader<Cursor> onCreateLoader(int i, android.os.Bundle args) {
        PresenceCache cache = (PresenceCache) this.target;
        cache.loadState = 1;
        return new PresenceLoader(this, cache.context, 0);
    }

    /**
     * Returns an unconnected socket; connectSocket does the binding and connecting.
     */
    @Override
    public final Socket createSocket(HttpParams params) {
        return new Socket();
    }

    /**
     * Returns false for any socket, since this factory adds no TLS layer.
     */
    @Override
    public final boolean isSecure(Socket socket) {
        return false;
    }

    /**
     * Accessibility dismiss action: if the behavior refuses the view it returns false and nothing
     * changes; otherwise it slides the view one full width aside, hides it and notifies the
     * dismiss listener.
     */
    @Override
    public final boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        boolean dismissable = ((SwipeDismissBehavior) this.target).canSwipeDismissView(view);
        if (dismissable) {
            // Layout direction 1 is View.LAYOUT_DIRECTION_RTL.
            boolean isRtl = view.getLayoutDirection() == 1;
            int swipeDirection = SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END;
            // Slide the view out towards the side the swipe direction allows
            ViewCompat.offsetLeftAndRight(view, swipeDirection == 0 && isRtl || swipeDirection == 1 && !isRtl ? -view.getWidth() : view.getWidth());
            // Alpha 0 leaves the view invisible even though the offset alone might not push it
            // fully off-screen.
            view.setAlpha(0.0F);
            SwipeDismissBehavior.OnDismissListener listener = ((SwipeDismissBehavior) this.target).getListener();
            if (listener != null) {
                listener.onDismiss(view);
            }
            return true;
        }
        return false;
    }

    /**
     * Reset sets state -1, which tells it apart from idle (0) and loading (1), and empties both
     * maps so no stale entries stay readable.
     */
    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        if (6276 == loader.getId()) {
            PresenceCache cache = (PresenceCache) this.target;
            cache.loadState = -1;
            cache.byId.clear();
            ((PresenceCache) this.target).byNumber.clear();
        }
    }

    /**
     * A null or empty cursor skips the loop and still sets state 0. Each row goes into both maps,
     * keyed by id widened to long and by number, so a later row with the same id or number
     * replaces the earlier entry.
     */
    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor obj) {
        Cursor cursor = (Cursor) obj;
        if (6276 == loader.getId()) {
            if (!(cursor == null || !cursor.moveToFirst())) {
                do {
                    PresenceEntry entry = new PresenceEntry();
                    // Column indexes are looked up again for every row.
                    entry.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    entry.number = cursor.getString(cursor.getColumnIndex("number"));
                    entry.presenceState = cursor.getInt(cursor.getColumnIndex("presencestate"));
                    entry.presenceNote = cursor.getString(cursor.getColumnIndex("presencenote"));
                    PresenceCache cache = (PresenceCache) this.target;
                    // Each map is locked on its own, so other threads can read the maps while rows
                    // are still being added.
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

    /**
     * Kinds 2, 3 and 12 have their own branches; any other kind treats the target as a
     * BaseTransientBottomBar.
     */
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (this.kind) {
            case 2:
                AppBarLayout appBarLayout = (AppBarLayout) this.target;
                WindowInsetsCompat newInsets = null;
                // Insets are kept only when the bar fits system windows, and null otherwise.
                if (appBarLayout.getFitsSystemWindows()) {
                    newInsets = insets;
                }
                // The bar is laid out again for each dispatch it keeps.
                if (newInsets != null) {
                    // The bar draws only if it has a status bar foreground and a nonzero top
                    // inset; with a foreground and a top inset of 24 it draws, and with a top
                    // inset of 0 it skips drawing.
                    appBarLayout.setWillNotDraw(!(appBarLayout.getStatusBarForeground() != null && newInsets.getSystemWindowInsetTop() > 0));
                    appBarLayout.requestLayout();
                }
                return insets;
            case 3:
                CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) this.target;
                WindowInsetsCompat toolbarInsets = insets;
                // Insets count only when the layout fits system windows; otherwise no layout is
                // requested, but the insets are still consumed below.
                if (!collapsingToolbarLayout.getFitsSystemWindows()) {
                    toolbarInsets = null;
                }
                if (toolbarInsets != null) {
                    collapsingToolbarLayout.requestLayout();
                }
                // Unlike case 2, this returns the consumed insets rather than the incoming ones.
                return insets.consumeSystemWindowInsets();
            case 12:
                ((ScrimInsetsFrameLayout) this.target).setWillNotDraw(insets.getSystemWindowInsets().equals(Insets.NONE));
                // Redraws on the next animation frame so the scrim matches the new insets.
                ViewCompat.postInvalidateOnAnimation((ScrimInsetsFrameLayout) this.target);
                return insets.consumeSystemWindowInsets();
            default:
                ((BaseTransientBottomBar) this.target).getView().requestLayout();
                return insets;
        }
    }

    /**
     * Returns true when a challenge starts or continues authentication, and false when there are
     * no challenges, no options, a Failure state, a failed scheme or a malformed challenge.
     * CHALLENGED and HANDSHAKE fall into the UNCHALLENGED branch when a scheme is already set.
     */
    public final boolean handleAuthChallenge(HttpHost httpHost, HttpResponse response, AuthenticationStrategy authStrategy, AuthState authState, HttpContext context) {
        boolean handled = false;
        try {
            if (((Log) this.target).isDebugEnabled()) {
                ((Log) this.target).debug(httpHost.toHostString() + " requested authentication");
            }
            AuthenticationStrategy strategy = authStrategy;
            Map<String, Header> challenges = strategy.getChallenges(httpHost, response, context);
            // An empty challenge map leaves the auth state untouched and returns false.
            if (challenges.isEmpty()) {
                ((Log) this.target).debug("Response contains no authentication challenges");
            } else {
                AuthScheme scheme = authState.getAuthScheme();
                selection: {
                    switch (authState.getState()) {
                        case CHALLENGED:
                        case HANDSHAKE:
                            if (scheme == null) {
                                ((Log) this.target).debug("Auth scheme is null");
                                strategy.authFailed(httpHost, scheme, context);
                                authState.reset();
                                authState.setState(AuthProtocolState.FAILURE);
                                return false;
                            }
                            // falls through to process the challenge for the current scheme
                        case UNCHALLENGED: {
                            if (scheme == null) {
                                // With no scheme yet, skip to selecting options from the
                                // challenges.
                                break;
                            }
                            // The challenge map is keyed by lower-case scheme names; Locale.ROOT
                            // keeps the lowering free of locale rules such as Turkish dotted and
                            // dotless i.
                            Header challenge = (Header) challenges.get(scheme.getSchemeName().toLowerCase(Locale.ROOT));
                            if (challenge == null) {
                                // The server no longer offers the current scheme, so the state is
                                // cleared and a new option is chosen below.
                                authState.reset();
                                break;
                            }
                            ((Log) this.target).debug("Authorization challenge processed");
                            scheme.processChallenge(challenge);
                            if (!scheme.isComplete()) {
                                authState.setState(AuthProtocolState.HANDSHAKE);
                                // An incomplete scheme is mid-handshake: the state becomes
                                // HANDSHAKE, option selection is skipped and the method returns
                                // true.
                                break selection;
                            }
                            ((Log) this.target).debug("Authentication failed");
                            // A scheme that completes on a new challenge means its credentials
                            // were rejected, so the strategy is told and the state is set to
                            // Failure.
                            strategy.authFailed(httpHost, scheme, context);
                            authState.reset();
                            authState.setState(AuthProtocolState.FAILURE);
                            return false;
                        }
                        case SUCCESS:
                            // A fresh challenge after success clears the old scheme and falls to
                            // option selection.
                            authState.reset();
                            break;
                        case FAILURE:
                            return false;
                        default:
                            break;
                    }
                    // The strategy turns the challenges into ordered options; an empty queue
                    // returns false and leaves the state as it was.
                    Queue<AuthOption> options = strategy.select(challenges, httpHost, response, context);
                    if (options.isEmpty()) {
                        return false;
                    }
                    if (((Log) this.target).isDebugEnabled()) {
                        ((Log) this.target).debug("Selected authentication options: " + options);
                    }
                    authState.setState(AuthProtocolState.CHALLENGED);
                    authState.update(options);
                }
                handled = true;
            }
        } catch (MalformedChallengeException e) {
            if (((Log) this.target).isWarnEnabled()) {
                ((Log) this.target).warn("Malformed challenge: " + e.getMessage());
            }
            // After a malformed challenge the state is reset and the method returns false.
            authState.reset();
        }
        return handled;
    }

    /**
     * Removes the key only when its list has exactly i parts; with i = 3 and three stored parts
     * the entry goes. The key must already be in the map.
     */
    public final void removeConversationIfSize(Long l, int i) {
        if (((List) ((HashMap) this.target).get(l)).size() == i) {
            ((HashMap) this.target).remove(l);
        }
    }

    /**
     * The error is logged and the call cancelled, but completion is still reported, so listeners
     * learn the check ended; ipAddress keeps its previous value.
     */
    @Override
    public final void onFailure(Call call, IOException e) {
        Object[] objArr = new Object[0];
        Logger2.error(e, "onFailure", objArr);
        call.cancel();
        StunCallback callback = ((NetworkDetector) this.target).callback;
        int code = DialerService.IP_CHECK_COMPLETE;
        ((CallbackDispatcher) callback).handleEvent(code);
    }

    /**
     * The source is closed on both paths, passing the throwable when reading fails. On IOException
     * ipAddress keeps its old value; other exceptions propagate and skip the dispatch.
     */
    @Override
    public final void onResponse(Call call, Response response) {
        handleIpResponse(response);
    }

    /**
     * The body is trimmed, dropping a trailing newline, and stored in the static
     * NetworkDetector.ipAddress, so every reader shares it. Completion is reported whether or not
     * the read worked.
     */
    public final void handleIpResponse(Response response) {
        try {
            ResponseBody body = response.body();
            String ip = body.string();
            Logger2.log("Detected IP: %s", NetworkDetector.ipAddress = ip.trim());
        } catch (IOException e) {
            Logger2.logError(e);
        }
        StunCallback callback = ((NetworkDetector) this.target).callback;
        int code = DialerService.IP_CHECK_COMPLETE;
        ((CallbackDispatcher) callback).handleEvent(code);
    }

    /**
     * No menu mode change needs handling here.
     */
    @Override
    public final void onMenuModeChange(MenuBuilder resumeWaiter) {
    }

    /**
     * Kind 5 only requests layout; kind 6 adds bottom and horizontal insets; any other kind treats
     * the target as a NavigationRailView. Each branch adds to the padding it is given and returns
     * the insets unconsumed.
     */
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets, ViewUtils.RelativePadding padding) {
        switch (this.kind) {
            case 5:
                BottomAppBar bottomAppBar = (BottomAppBar) this.target;
                bottomAppBar.requestLayout();
                return insets;
            case 6:
                padding.bottom += insets.getSystemWindowInsetBottom();
                // In RTL, left and right swap targets. Example: left=10, right=20, RTL adds 20 to
                // padding.start and 10 to padding.end.
                boolean rtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                int left = insets.getSystemWindowInsetLeft();
                int right = insets.getSystemWindowInsetRight();
                padding.start += rtl ? right : left;
                padding.end += rtl ? left : right;
                padding.applyToView(view);
                return insets;
            default:
                // Example: bars top 24, bottom 48, left 0, in LTR with fitsSystemWindows: top
                // grows by 24, bottom by 48 and start by 0; end is never changed here.
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                NavigationRailView navigationRailView = (NavigationRailView) this.target;
                boolean booleanValue = navigationRailView.getFitsSystemWindows();
                if (booleanValue) {
                    padding.top += systemBars.top;
                    padding.bottom += systemBars.bottom;
                    padding.start += ViewUtils.isLayoutRtl(view) ? systemBars.right : systemBars.left;
                }
                // The padding is applied even when the rail ignores insets, which restores its
                // starting padding.
                padding.applyToView(view);
                return insets;
        }
    }

    /**
     * Returns the note of the first part in the list's current order, which buildMessageText's
     * sort changes; a missing or empty list yields the given fallback.
     */
    public final String getPresenceNote(String str, long j) {
        List list = (List) ((HashMap) this.target).get(Long.valueOf(j));
        return (list == null || list.size() == 0) ? str : ((MessagePart) list.get(0)).note;
    }

    /**
     * The cache returns a compiled Pattern for each regex string, so repeated lookups skip
     * compiling again.
     */
    public final Pattern getCachedPattern(String str) {
        RegexCache regexCache = (RegexCache) this.target;
        return regexCache.getPatternForRegex(str);
    }

    /**
     * Returns true while the server still requests authentication, after marking a previously
     * successful scheme as failed. Otherwise it returns false: CHALLENGED or HANDSHAKE becomes
     * SUCCESS, SUCCESS stays, and every other state goes back to UNCHALLENGED.
     */
    public final boolean handleAuthResponse(HttpHost httpHost, HttpResponse response, AuthenticationStrategy authStrategy, AuthState authState, HttpContext context) {
        AuthenticationStrategy strategy = authStrategy;
        boolean z = true;
        if (strategy.isAuthenticationRequested(httpHost, response, context)) {
            ((Log) this.target).debug("Authentication required");
            if (authState.getState() == AuthProtocolState.SUCCESS) {
                strategy.authFailed(httpHost, authState.getAuthScheme(), context);
            }
        } else {
            switch (authState.getState()) {
                case CHALLENGED:
                case HANDSHAKE: {
                    ((Log) this.target).debug("Authentication succeeded");
                    authState.setState(AuthProtocolState.SUCCESS);
                    AuthScheme scheme = authState.getAuthScheme();
                    // Args.notNull throws IllegalArgumentException when the host or scheme is
                    // null.
                    Args.notNull(httpHost, "Host");
                    Args.notNull(scheme, "Auth scheme");
                    HttpClientContext clientContext = HttpClientContext.adapt(context);
                    // Only completed Basic schemes are cached
                    if (!scheme.isComplete() || !scheme.getSchemeName().equalsIgnoreCase("Basic")) {
                        break;
                    }
                    AuthCache authCache = clientContext.getAuthCache();
                    if (authCache == null) {
                        // A context with no auth cache gets a new one, so the scheme is stored for
                        // later requests to this host.
                        authCache = new BasicAuthCache();
                        clientContext.setAuthCache(authCache);
                    }
                    Log strategyLog = (Log) this.target;
                    if (strategyLog.isDebugEnabled()) {
                        strategyLog.debug("Caching '" + scheme.getSchemeName() + "' auth scheme for " + httpHost);
                    }
                    authCache.put(httpHost, scheme);
                    break;
                }
                case SUCCESS:
                    break;
                default:
                    authState.setState(AuthProtocolState.UNCHALLENGED);
                    break;
            }
            z = false;
        }
        return z;
    }

    /**
     * Here the target is another MultiHandler (made by the kind 20 constructor) whose own target
     * is the RegexCache. An empty pattern never matches.
     */
    public final boolean matchesNationalNumber(CharSequence charSequence, Phonemetadata.PhoneNumberDesc desc) {
        String nationalNumberPattern = desc.getNationalNumberPattern();
        if (nationalNumberPattern.length() == 0) {
            return false;
        }
        Matcher matcher = ((MultiHandler) this.target).getCachedPattern(nationalNumberPattern).matcher(charSequence);
        // lookingAt checks only a prefix, so matches decides the result: pattern \d{3} on 12345
        // passes lookingAt but fails matches, so it returns false.
        return matcher.lookingAt() ? matcher.matches() : false;
    }

    /**
     * Sorts the stored list in place by the parts' natural ordering, then joins their texts; the
     * key must be present. The new order stays, which also changes what getPresenceNote returns.
     */
    public final String buildMessageText(Long l) {
        List list = (List) ((HashMap) this.target).get(l);
        Collections.sort(list);
        StringBuilder sb = new StringBuilder();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            sb.append(((MessagePart) it.next()).text);
        }
        return sb.toString();
    }

    /**
     * Creates the key's list on first use and appends; a repeated index is not checked, so both
     * parts are kept.
     */
    public final void addMessage(Long key, int index, String text, String note) {
        MessagePart part = new MessagePart();
        part.index = index;
        part.text = text;
        part.note = note;
        ((HashMap<Long, List<MessagePart>>) this.target).computeIfAbsent(key, k -> new ArrayList<>()).add(part);
    }

    /**
     * Every kind returns false, so menu item selection is never consumed here.
     */
    @Override
    public final boolean onMenuItemSelected(MenuBuilder resumeWaiter, MenuItem menuItem) {
        switch (this.kind) {
            case 14:
                return false;
            default:
                return false;
        }
    }

    /**
     * Kind 20 nests a default instance for matchesNationalNumber; kind 26 makes the part map used
     * by the message methods; every other kind leaves the target null.
     */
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
                this.target = new HashMap<Long, List<MessagePart>>(4);
                break;
            default:
                break;
        }
    }

    public MultiHandler(SwipeDismissBehavior swipeDismissBehavior) {
        this.kind = 19;
        // Fading starts at 0.1 of the swipe distance and ends at 0.6.
        swipeDismissBehavior.setStartAlphaSwipeDistance(0.1f);
        swipeDismissBehavior.setEndAlphaSwipeDistance(0.6f);
        // perform slides the view the same way: 0 is start to end, right in LTR.
        swipeDismissBehavior.setSwipeDirection(0);
    }

    /**
     * Kind 13 keeps the group's overlay as the target.
     */
    public MultiHandler(ViewGroup viewGroup) {
        this.kind = 13;
        this.target = viewGroup.getOverlay();
    }

    public MultiHandler(MaterialButtonToggleGroup materialButtonToggleGroup) {
        this(7, materialButtonToggleGroup);
    }

    /**
     * A null logger is replaced by one named after this class; the Log casts in both auth methods
     * need this target.
     */
    public MultiHandler(Jdk14Logger jdk14Logger) {
        this.kind = 23;
        if (jdk14Logger == null) {
            String name = MultiHandler.class.getName();
            jdk14Logger = new Jdk14Logger(name);
        }
        this.target = jdk14Logger;
    }

    public MultiHandler(SchemeRegistry schemeRegistry) {
        this.kind = 24;
        // A null registry is rejected with IllegalArgumentException before it is stored.
        Args.notNull(schemeRegistry, "Scheme registry");
        this.target = schemeRegistry;
    }

    public MultiHandler(PresenceCache presenceCache) {
        // Kind 25 holds the presence cache that the three loader callbacks cast the target to.
        this(25, presenceCache);
    }
}

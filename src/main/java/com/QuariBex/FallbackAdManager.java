/*
 * Keeps at most one instance of each ad network in static fields and steps through them as
 * fallbacks. The three notify methods pass an activity's created, started and resumed events to
 * each network that exists, always in the same fixed order. getNextFallbackNetwork advances a
 * static index and searches from it up to maxFallbackIndex. A network it finds gets this manager
 * as its listener and is shown in a child of the given view, and resetFallbackIndex sends the
 * search back to its start. Because all state is static, every instance shares one index and one
 * set of networks.
 */
package com.QuariBex;

import android.app.Activity;
import android.view.View;

public final class FallbackAdManager implements FallbackListener {
    /**
     * Both flags are compile-time false, so the branches that test debugMode take their false
     * path.
     */
    private static final boolean debugMode = false;
    private static final boolean testMode = false;
    /**
     * Network slots start null and stay null until created; a slot holds one instance shared by
     * every manager.
     */
    private static AdNetworkZeta adNetworkZeta = null;
    private static AdNetworkEta adNetworkEta = null;
    private static AdNetworkTheta adNetworkTheta = null;
    private static NullNetworkAlpha nullNetworkAlpha = null;
    private static AdNetworkIota adNetworkIota = null;
    private static LeadBoltNetwork leadBoltNetwork = null;
    private static AdNetworkKappa adNetworkKappa = null;
    private static NullNetworkDelta nullNetworkDelta = null;
    private static AdNetworkLambda adNetworkLambda = null;
    private static NullNetworkEpsilon nullNetworkEpsilon = null;
    private static AdNetworkMu adNetworkMu = null;
    private static NullNetworkGamma nullNetworkGamma = null;
    private static NullNetworkBeta nullNetworkBeta = null;
    private static AdNetworkNu adNetworkNu = null;
    /**
     * Position of the last fallback tried; getNextFallbackNetwork raises it by one per call and
     * resetFallbackIndex sets it back to 0.
     */
    private static int currentFallbackIndex = 0;
    private static int networkIndexC = -1;
    private static int networkIndexD = -1;
    private static int networkIndexE = -1;
    private static int networkIndexF = -1;
    private static int networkIndexG = -1;
    private static int networkIndexH = 0;
    private static int networkIndexI = -1;
    private static int networkIndexJ = -1;
    private static int networkIndexK = -1;
    private static int networkIndexL = -1;
    private static int networkIndexM = -1;
    private static int networkIndexN = -1;
    private static int networkIndexO = -1;
    private static int networkIndexP = -1;
    private static int networkIndexQ = -1;
    private static int networkIndexR = -1;
    private static int networkIndexS = -1;
    private static int networkIndexT = -1;
    private static int networkIndexU = -1;
    private static int networkIndexV = -1;
    private static int networkIndexW = -1;
    private static int networkIndexX = -1;
    private static int networkIndexY = -1;
    private static int networkIndexZ = -1;
    private static int networkIndexA = -1;
    private static int networkIndexB = -1;
    private static int networkIndexCc = -1;
    private static int networkIndexDd = -1;
    private static boolean adsEnabled = false;
    /**
     * Works out to 9 whichever way debugMode is set: Math.max(0, 9) = 9 and Math.max(1, 9) = 9.
     */
    private final static int maxFallbackIndex = Math.max(debugMode ? 1 : 0, 9);

    /**
     * Null slots are skipped, so a network gets lifecycle calls only after its instance exists;
     * the order matches the field order.
     */
    static void notifyActivityCreated(final Activity activity) {
        if (adNetworkZeta != null) {
            adNetworkZeta.onActivityCreated(activity);
        }
        if (adNetworkEta != null) {
            adNetworkEta.onActivityCreated(activity);
        }
        if (adNetworkTheta != null) {
            adNetworkTheta.onActivityCreated(activity);
        }
        if (nullNetworkAlpha != null) {
            nullNetworkAlpha.onActivityCreated(activity);
        }
        if (adNetworkIota != null) {
            adNetworkIota.onActivityCreated(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onActivityCreated(activity);
        }
        if (adNetworkKappa != null) {
            adNetworkKappa.onActivityCreated(activity);
        }
        if (nullNetworkDelta != null) {
            nullNetworkDelta.onActivityCreated(activity);
        }
        if (adNetworkLambda != null) {
            adNetworkLambda.onActivityCreated(activity);
        }
        if (nullNetworkEpsilon != null) {
            nullNetworkEpsilon.onActivityCreated(activity);
        }
        if (adNetworkMu != null) {
            adNetworkMu.onActivityCreated(activity);
        }
        if (nullNetworkGamma != null) {
            nullNetworkGamma.onActivityCreated(activity);
        }
        if (nullNetworkBeta != null) {
            nullNetworkBeta.onActivityCreated(activity);
        }
        if (adNetworkNu != null) {
            adNetworkNu.onActivityCreated(activity);
        }
    }

    /**
     * Same skip rule and order as notifyActivityCreated, for the started event.
     */
    static void notifyActivityStarted(final Activity activity) {
        if (adNetworkZeta != null) {
            adNetworkZeta.onActivityStarted(activity);
        }
        if (adNetworkEta != null) {
            adNetworkEta.onActivityStarted(activity);
        }
        if (adNetworkTheta != null) {
            adNetworkTheta.onActivityStarted(activity);
        }
        if (nullNetworkAlpha != null) {
            nullNetworkAlpha.onActivityStarted(activity);
        }
        if (adNetworkIota != null) {
            adNetworkIota.onActivityStarted(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onActivityStarted(activity);
        }
        if (adNetworkKappa != null) {
            adNetworkKappa.onActivityStarted(activity);
        }
        if (nullNetworkDelta != null) {
            nullNetworkDelta.onActivityStarted(activity);
        }
        if (adNetworkLambda != null) {
            adNetworkLambda.onActivityStarted(activity);
        }
        if (nullNetworkEpsilon != null) {
            nullNetworkEpsilon.onActivityStarted(activity);
        }
        if (adNetworkMu != null) {
            adNetworkMu.onActivityStarted(activity);
        }
        if (nullNetworkGamma != null) {
            nullNetworkGamma.onActivityStarted(activity);
        }
        if (nullNetworkBeta != null) {
            nullNetworkBeta.onActivityStarted(activity);
        }
        if (adNetworkNu != null) {
            adNetworkNu.onActivityStarted(activity);
        }
    }

    /**
     * Same skip rule and order as the other two notify methods, for the resumed event.
     */
    static void notifyActivityResumed(final Activity activity) {
        if (adNetworkZeta != null) {
            adNetworkZeta.onActivityResumed(activity);
        }
        if (adNetworkEta != null) {
            adNetworkEta.onActivityResumed(activity);
        }
        if (adNetworkTheta != null) {
            adNetworkTheta.onActivityResumed(activity);
        }
        if (nullNetworkAlpha != null) {
            nullNetworkAlpha.onActivityResumed(activity);
        }
        if (adNetworkIota != null) {
            adNetworkIota.onActivityResumed(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onActivityResumed(activity);
        }
        if (adNetworkKappa != null) {
            adNetworkKappa.onActivityResumed(activity);
        }
        if (nullNetworkDelta != null) {
            nullNetworkDelta.onActivityResumed(activity);
        }
        if (adNetworkLambda != null) {
            adNetworkLambda.onActivityResumed(activity);
        }
        if (nullNetworkEpsilon != null) {
            nullNetworkEpsilon.onActivityResumed(activity);
        }
        if (adNetworkMu != null) {
            adNetworkMu.onActivityResumed(activity);
        }
        if (nullNetworkGamma != null) {
            nullNetworkGamma.onActivityResumed(activity);
        }
        if (nullNetworkBeta != null) {
            nullNetworkBeta.onActivityResumed(activity);
        }
        if (adNetworkNu != null) {
            adNetworkNu.onActivityResumed(activity);
        }
    }

    static void releaseNetworks() {
    }

    @Override
    public final void resetFallbackIndex() {
        // The next getNextFallbackNetwork call then begins its search at 1.
        currentFallbackIndex = 0;
    }

    @Override
    public final void getNextFallbackNetwork(final Activity activity, final View view) {
        // A null view returns before the index moves, so the call uses up no fallback step.
        if (view == null) {
            return;
        }
        AdNetwork currentNetwork = null;
        // The stored index grows by one per call; the loop below advances only its local copy.
        // Example: after a reset, i and currentFallbackIndex become 1, then i steps past 9 to 10,
        // currentNetwork ends null and nothing is shown.
        int i = currentFallbackIndex + 1;
        currentFallbackIndex = i;
        while (true) {
            if (i > maxFallbackIndex) {
                currentNetwork = null;
                break;
            }
            // only the LeadBolt slot is wired, and only in debug mode
            if (!debugMode || i != -1) {
                i++;
                continue;
            }
            if (leadBoltNetwork == null) {
                leadBoltNetwork = new LeadBoltNetwork();
            }
            currentNetwork = leadBoltNetwork;
            break;
        }

        // The chosen network gets this manager as its fallbackListener and is marked as a fallback
        // before it is shown.
        if (currentNetwork != null) {
            currentNetwork.fallbackListener = this;
            currentNetwork.isFallback = true;
        }
        if (currentNetwork != null) {
            // The target view is looked up under the given view at the network's getMinIndex; if
            // none is found, nothing is shown and the index stays advanced.
            final View networkView = ViewFinder.findView(view, currentNetwork.getMinIndex());
            if (networkView != null) {
                currentNetwork.showInView(activity, networkView);
            }
        }
    }
}

package com.QuariBex;

import android.app.Activity;
import android.view.View;

/**
 * Walks fallback slots in order and shows the first network found. All state is static, so every
 * instance shares one position in the walk.
 */
public final class FallbackAdManager implements FallbackListener {
    private static final boolean debugMode = false;
    private static final boolean testMode = false;
    private static AdNetworkZeta networkF = null;
    private static AdNetworkEta networkG = null;
    private static AdNetworkTheta networkH = null;
    private static NullNetworkAlpha networkI = null;
    private static AdNetworkIota networkJ = null;
    private static LeadBoltNetwork networkK = null;
    private static AdNetworkKappa networkL = null;
    private static NullNetworkDelta networkM = null;
    private static AdNetworkLambda networkN = null;
    private static NullNetworkEpsilon networkO = null;
    private static AdNetworkMu networkP = null;
    private static NullNetworkGamma networkQ = null;
    private static NullNetworkBeta networkR = null;
    private static AdNetworkNu networkS = null;
    /**
     * Last slot tried; the next search starts one past it, and resetFallbackIndex sets it back to
     * 0.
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
     * With debugMode false this is max(0, 9) = 9, so slots 1 through 9 are searched.
     */
    private final static int maxFallbackIndex = Math.max(debugMode ? 1 : 0, 9);

    /**
     * Forwards the lifecycle event only to networks already created; networks that are still null
     * are skipped, so nothing is built here.
     */
    static void notifyActivityCreated(final Activity activity) {
        if (networkF != null) {
            networkF.onActivityCreated(activity);
        }
        if (networkG != null) {
            networkG.onActivityCreated(activity);
        }
        if (networkH != null) {
            networkH.onActivityCreated(activity);
        }
        if (networkI != null) {
            networkI.onActivityCreated(activity);
        }
        if (networkJ != null) {
            networkJ.onActivityCreated(activity);
        }
        if (networkK != null) {
            networkK.onActivityCreated(activity);
        }
        if (networkL != null) {
            networkL.onActivityCreated(activity);
        }
        if (networkM != null) {
            networkM.onActivityCreated(activity);
        }
        if (networkN != null) {
            networkN.onActivityCreated(activity);
        }
        if (networkO != null) {
            networkO.onActivityCreated(activity);
        }
        if (networkP != null) {
            networkP.onActivityCreated(activity);
        }
        if (networkQ != null) {
            networkQ.onActivityCreated(activity);
        }
        if (networkR != null) {
            networkR.onActivityCreated(activity);
        }
        if (networkS != null) {
            networkS.onActivityCreated(activity);
        }
    }

    /**
     * Only reads each reference into a local; it has no side effects.
     */
    static void checkNetworkRefs() {
        if (networkF != null) {
            AdNetworkZeta dummy = networkF;
        }
        if (networkG != null) {
            AdNetworkEta dummy = networkG;
        }
        if (networkH != null) {
            AdNetworkTheta dummy = networkH;
        }
        if (networkI != null) {
            NullNetworkAlpha dummy = networkI;
        }
        if (networkJ != null) {
            AdNetworkIota dummy = networkJ;
        }
        if (networkK != null) {
            LeadBoltNetwork dummy = networkK;
        }
        if (networkL != null) {
            AdNetworkKappa dummy = networkL;
        }
        if (networkM != null) {
            NullNetworkDelta dummy = networkM;
        }
        if (networkN != null) {
            AdNetworkLambda dummy = networkN;
        }
        if (networkO != null) {
            NullNetworkEpsilon dummy = networkO;
        }
        if (networkP != null) {
            AdNetworkMu dummy = networkP;
        }
        if (networkQ != null) {
            NullNetworkGamma dummy = networkQ;
        }
        if (networkR != null) {
            NullNetworkBeta dummy = networkR;
        }
        if (networkS != null) {
            AdNetworkNu dummy = networkS;
        }
    }

    static void notifyActivityStarted(final Activity activity) {
        if (networkF != null) {
            networkF.onActivityStarted(activity);
        }
        if (networkG != null) {
            networkG.onActivityStarted(activity);
        }
        if (networkH != null) {
            networkH.onActivityStarted(activity);
        }
        if (networkI != null) {
            networkI.onActivityStarted(activity);
        }
        if (networkJ != null) {
            networkJ.onActivityStarted(activity);
        }
        if (networkK != null) {
            networkK.onActivityStarted(activity);
        }
        if (networkL != null) {
            networkL.onActivityStarted(activity);
        }
        if (networkM != null) {
            networkM.onActivityStarted(activity);
        }
        if (networkN != null) {
            networkN.onActivityStarted(activity);
        }
        if (networkO != null) {
            networkO.onActivityStarted(activity);
        }
        if (networkP != null) {
            networkP.onActivityStarted(activity);
        }
        if (networkQ != null) {
            networkQ.onActivityStarted(activity);
        }
        if (networkR != null) {
            networkR.onActivityStarted(activity);
        }
        if (networkS != null) {
            networkS.onActivityStarted(activity);
        }
    }

    static void checkNetworkRefsAgain() {
        if (networkF != null) {
            AdNetworkZeta dummy = networkF;
        }
        if (networkG != null) {
            AdNetworkEta dummy = networkG;
        }
        if (networkH != null) {
            AdNetworkTheta dummy = networkH;
        }
        if (networkI != null) {
            NullNetworkAlpha dummy = networkI;
        }
        if (networkJ != null) {
            AdNetworkIota dummy = networkJ;
        }
        if (networkK != null) {
            LeadBoltNetwork dummy = networkK;
        }
        if (networkL != null) {
            AdNetworkKappa dummy = networkL;
        }
        if (networkM != null) {
            NullNetworkDelta dummy = networkM;
        }
        if (networkN != null) {
            AdNetworkLambda dummy = networkN;
        }
        if (networkO != null) {
            NullNetworkEpsilon dummy = networkO;
        }
        if (networkP != null) {
            AdNetworkMu dummy = networkP;
        }
        if (networkQ != null) {
            NullNetworkGamma dummy = networkQ;
        }
        if (networkR != null) {
            NullNetworkBeta dummy = networkR;
        }
        if (networkS != null) {
            AdNetworkNu dummy = networkS;
        }
    }

    static void notifyActivityResumed(final Activity activity) {
        if (networkF != null) {
            networkF.onActivityResumed(activity);
        }
        if (networkG != null) {
            networkG.onActivityResumed(activity);
        }
        if (networkH != null) {
            networkH.onActivityResumed(activity);
        }
        if (networkI != null) {
            networkI.onActivityResumed(activity);
        }
        if (networkJ != null) {
            networkJ.onActivityResumed(activity);
        }
        if (networkK != null) {
            networkK.onActivityResumed(activity);
        }
        if (networkL != null) {
            networkL.onActivityResumed(activity);
        }
        if (networkM != null) {
            networkM.onActivityResumed(activity);
        }
        if (networkN != null) {
            networkN.onActivityResumed(activity);
        }
        if (networkO != null) {
            networkO.onActivityResumed(activity);
        }
        if (networkP != null) {
            networkP.onActivityResumed(activity);
        }
        if (networkQ != null) {
            networkQ.onActivityResumed(activity);
        }
        if (networkR != null) {
            networkR.onActivityResumed(activity);
        }
        if (networkS != null) {
            networkS.onActivityResumed(activity);
        }
    }

    /**
     * Holds nothing to release; the network references stay set.
     */
    static void releaseNetworks() {
    }

    @Override
    public final void resetFallbackIndex() {
        String txt = new StringBuilder("resetting mCurrentFallbackIndex from ").append(currentFallbackIndex).append(" to 0").toString();
        currentFallbackIndex = 0;
    }

    @Override
    public final void getNextFallbackNetwork(final Activity activity, final View view) {
        // With no root view there is nowhere to place an ad, so the index is not advanced either.
        if (view == null) {
            return;
        }
        String txt = new StringBuilder("getNextFallbackNetwork - mCurrentFallbackIndex is: ").append(currentFallbackIndex).toString();
        txt = new StringBuilder("getNextFallbackNetwork starting from: ").append(currentFallbackIndex + 1).toString();
        AdNetwork currentNetwork = null;
        int i = currentFallbackIndex + 1;
        // The index is stored before the search, so a failed search still uses up this slot and
        // the next call starts further on.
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
            if (networkK == null) {
                // Created lazily and then kept in the static field for later calls and lifecycle
                // forwarding.
                networkK = new LeadBoltNetwork();
            }
            currentNetwork = networkK;
            txt = new StringBuilder("chose LeadBolt, index: ").append(i).toString();
            break;
        }

        if (currentNetwork != null) {
            // Links the network back to this manager and marks it as a fallback before it is
            // shown.
            currentNetwork.fallbackListener = this;
            currentNetwork.isFallback = true;
        }
        if (currentNetwork != null) {
            // Looks for the ad slot under the root by the network's minimum index; nothing is
            // shown if no view matches.
            final View networkView = ViewFinder.findView(view, currentNetwork.getMinIndex());
            if (networkView != null) {
                currentNetwork.showInView(activity, networkView);
            }
        }
    }
}

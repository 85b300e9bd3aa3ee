/*
 * Stand-in for the PPCS SDK's session information (SDK code that can't be had here): the app only
 * hands it to PPCS_Check and reads nothing from it.
 */
package com.p2p.pppp_api;

public class st_PPCS_Session {
}

// Stand-in for the sign-in platform (MSDK), not rebuilt here: a wake-up result, which this stand-in never sends.
package com.tencent.msdk.api;

public class WakeupRet {
}

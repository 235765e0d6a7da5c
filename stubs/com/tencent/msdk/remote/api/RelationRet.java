// Stand-in for the sign-in platform (MSDK), not rebuilt here: a relation result, which this stand-in never sends.
package com.tencent.msdk.remote.api;

public class RelationRet {
}

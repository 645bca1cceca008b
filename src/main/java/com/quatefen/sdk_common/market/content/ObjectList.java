package com.quatefen.sdk_common.market.content;

import java.util.ArrayList;

import o0.n_2;
import o0.p_2;

/**
 * オブジェクトリストタイプ.
 */
@n_2(ignoreUnknown = true)
@p_2(p_2.a_2.NON_NULL)
public class ObjectList extends ArrayList<Object> {
}

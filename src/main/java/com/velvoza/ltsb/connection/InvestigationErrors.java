/*
 * Maps a few negative investigation error codes to string resource ids, so -104 gives
 * investigation_error_text_104, and any other code, positive ones included, gets
 * investigation_error_undefined.
 */
package com.velvoza.ltsb.connection;

import com.velvoza.ltsb.R;

public class InvestigationErrors {

    public static int getMessageResId(int errorCode) {
        switch (errorCode) {
            case -1:
                return R.string.investigation_error_text_1;
            case -10:
                return R.string.investigation_error_text_10;
            case -11:
                return R.string.investigation_error_text_11;
            case -103:
                return R.string.investigation_error_text_103;
            case -104:
                return R.string.investigation_error_text_104;
            case -105:
                return R.string.investigation_error_text_105;
            case -109:
                return R.string.investigation_error_text_109;
            default:
                return R.string.investigation_error_undefined;
        }
    }
}

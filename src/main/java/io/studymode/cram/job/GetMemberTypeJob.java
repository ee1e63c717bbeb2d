/*
 * Fetches the member type for the user id saved in SharedPrefs and stores it back there. If there
 * is no user id, no reply, or a reply the Parser cannot turn into a MemberType, the stored value
 * is left as it was.
 */
package io.studymode.cram.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.model.MemberType;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.Parser;
import io.studymode.cram.util.UrlBuilder;

public class GetMemberTypeJob extends Job {
    public static final int PRIORITY = 3;

    public GetMemberTypeJob() {
        super(new Params(PRIORITY).requireNetwork().persist());
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() {
        final String userId = SharedPrefs.getInstance().getUserId();
        if( !userId.isEmpty() ) {
            final String onlineUserJson = HttpConnection.handleHttpRequest(HttpConnection.HTTP_GET,
                                                                           UrlBuilder.getUserMemberTypeUrl(userId));
            if( onlineUserJson != null ) {
                final MemberType memberType = Parser.getInstance().getMemberType(onlineUserJson);
                if( memberType != null ) {
                    SharedPrefs.getInstance().setMemberTypePrefs(memberType);
                }
            }
        }
    }

    @Override
    protected void onCancel() {
    }

    /**
     * A thrown error cancels the job instead of retrying it. A missing reply does not throw at
     * all, so a failed fetch is simply dropped.
     */
    @Override
    protected boolean shouldReRunOnThrowable(final Throwable throwable) {
        return false;
    }
}

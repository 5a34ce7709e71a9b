/*
 * Shows the student's notice list from the university server and keeps the screen in step with it.
 * refreshList takes a simple lock and posts the user token and locale to the notice endpoint. The
 * response handler rebuilds mNoticeItemArr, sorts it, updates the title bar's unread count, and
 * signals mNoticeHandler, which toggles between the list and the empty view and refreshes the
 * adapter. A 3xx error is retried at the Location address when resolveRedirectUrl accepts it. A
 * rejected token clears the stored user data and sends the user to the registration screen.
 */
package com.elvinex.attendance.ucheckplusstud.Fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud.Activity.BaseFragmentActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.NoticeDetailActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud.Adapter.AttendanceNoticeListAdapter;
import com.elvinex.attendance.ucheckplusstud.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_NoticeList.NoticeItem;
import com.elvinex.attendance.ucheckplusstud.VO_NoticeList.NoticeRowItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeFragment extends BaseFragment
{
    private boolean                                  mProcessLock;       // 리스트 요청 중복 방지를 위한 lock
    private ProgressDialog                           mLoadingDialog;     // 리스트 요청 중 표시할 알림창

    /**
     * The same list object is handed to the adapter in bindEvent, so parsing refills it in place
     * and only notifyDataSetChanged is needed to show the new rows; replacing this reference would
     * detach the adapter from the data.
     */
    private ArrayList<NoticeItem>                    mNoticeItemArr = new ArrayList<NoticeItem>();

    private RelativeLayout                          mEmptyResultRL;     // 리스트가 없을 때 표시할 view
    private RecyclerView                                 mNoticeLv;

    private AttendanceNoticeListAdapter mAttendanceNoticeAdapter;

    // 공지사항 리스트 핸들러
    private Handler mNoticeHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Message 0 means the list has rows, so the list is shown; message 1 means it is
            // empty, so the empty-result view is shown. Both refresh the adapter, so rows cleared
            // by a failed parse do not stay on screen.
            switch( msg.what )
            {
                case 0:
                {
                    mNoticeLv.setVisibility(View.VISIBLE);
                    mEmptyResultRL.setVisibility(View.GONE);

                    mAttendanceNoticeAdapter.notifyDataSetChanged(); // Adapter 갱신
                    break;
                }
                case 1:
                {
                    mNoticeLv.setVisibility(View.GONE);
                    mEmptyResultRL.setVisibility(View.VISIBLE);
                    mAttendanceNoticeAdapter.notifyDataSetChanged(); // Adapter 갱신
                    break;
                }
            }

            super.handleMessage(msg);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflating with a null parent ignores the layout parameters set on the layout's root
        // element.
        View root = inflater.inflate(R.layout.notice_fragment, null);

        bindEvent(root);

        return root;
    }


    private void bindEvent(View root)
    {
        // These views are only assigned here, so refreshList and the handler must not run before
        // onCreateView has bound them.
        mEmptyResultRL = root.findViewById(R.id.qna_article_no_notices_rl);

        mNoticeLv = root.findViewById(R.id.qna_article_recycler_list);

        // The adapter reads mNoticeItemArr directly rather than keeping its own copy of the rows.
        mAttendanceNoticeAdapter = new AttendanceNoticeListAdapter(mNoticeItemArr, getContext());

        mNoticeLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        mNoticeLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mNoticeLv.setItemAnimator(new DefaultItemAnimator());

        mNoticeLv.setAdapter(mAttendanceNoticeAdapter);

        mAttendanceNoticeAdapter.setOnNoticeListEventListener(new AttendanceNoticeListAdapter.OnNoticeListEventListener()
        {
            @Override
            public void onListItemSelected(int type, int eventAreaType, NoticeItem noticeItem)
            {
                // Only NoticeRowItem rows open the detail screen; any other NoticeItem type is
                // ignored on click.
                if ( !(noticeItem instanceof NoticeRowItem) )
                {
                    return;
                }

                NoticeRowItem noticeListRowItem = (NoticeRowItem) noticeItem;

                Intent intent = new Intent(getContext(), NoticeDetailActivity.class);

                intent.putExtra("NOTICE_ROW_ITEM", noticeListRowItem);
                // CLEAR_TOP with SINGLE_TOP reuses an existing NoticeDetailActivity in the task
                // instead of stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                getActivity().startActivity(intent);
            }
        });
    }


    /**
     * 공지사항 리스트 반환 요청
     */
    private void requestNoticeList(final String url)
    {
        // The dialog is dismissed in dismissLoadingDialog, which also releases mProcessLock; both
        // the success path (in its finally) and the error path call it.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    ULog.i("responseNoticeList : " + response.toString());

                    JSONObject jObject = new JSONObject(response);
                    // optInt returns 0 when "result" is missing or not numeric, so such a response
                    // takes the failure branch and, with no "value", shows the generic network
                    // error.
                    int        result  = jObject.optInt("result");

                    // Only 0, 1 and 2 are handled; any other code does nothing beyond dismissing
                    // the dialog in the finally block.
                    switch(result)
                    {
                        case 0:
                        {
                            // 실패
                            String value = jObject.optString("value");

                            if ( !TextUtils.isEmpty(value) )
                            {
                                // These two server codes both mean the stored credentials are no
                                // longer usable, so both log the user out rather than showing a
                                // toast.
                                if ( "error.api.tokeninvalid".equalsIgnoreCase(value) ||
                                        "error.api.incorrect_phone".equalsIgnoreCase(value))
                                {
                                    tokenInvalidProc();
                                }
                                else
                                {
                                    // Any other failure code is turned into a localized message
                                    // before it is shown.
                                    String msg = CommonUtil.getResultMsgResFromResultString(value, getContext());

                                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();

                                    ULog.e("[오류] 공지목록 통신 실패 , result : " + result + " msg : " + value.toString());
                                }
                            }
                            else
                            {
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case 1:
                        {
                            // 성공
                            JSONArray jArray = jObject.optJSONArray("value");

                            int      unreadCount = 0;

                            /**
                             * 공지사항 파싱
                             */
                            if ( jArray != null )
                            {
                                // The list is cleared only when "value" is an array; if it is
                                // missing, the old rows are kept, sorted again and shown.
                                mNoticeItemArr.clear();

                                for ( int i = 0; i < jArray.length(); i++ )
                                {
                                    // optJSONObject returns null for an element that is not an
                                    // object, and the next field read then throws, which lands in
                                    // the catch below with the list only partly rebuilt.
                                    JSONObject noticeJobj   = jArray.optJSONObject(i);

                                    NoticeRowItem noticeItem = new NoticeRowItem();

                                    noticeItem.type          = 0;
                                    noticeItem.notify_type   = noticeJobj.optString("notify_type");
                                    noticeItem.notify_title  = noticeJobj.optString("notify_title");
                                    noticeItem.file_yn       = noticeJobj.optString("file_yn");
                                    noticeItem.notify_no     = noticeJobj.optInt("notify_no");
                                    // A missing read_yn gives false here, so that notice is stored
                                    // as 0 and counted as unread.
                                    noticeItem.read_yn       = noticeJobj.optBoolean("read_yn") == true ? 1 : 0;
                                    noticeItem.notify_date   = noticeJobj.optString("notify_date");

                                    // unreadCount feeds the title bar text below and does not
                                    // affect the rows themselves.
                                    if ( noticeItem.read_yn != 1 )
                                    {
                                        unreadCount++;
                                    }

                                    mNoticeItemArr.add(noticeItem);
                                }
                            }

                            // 공지 번호로 리스트 정렬
                            sortNoticeListItemWithNotifyNo(mNoticeItemArr);

                            // 공지 등록 날짜로 리스트 정렬
                            sortNoticeListItemWithDate(mNoticeItemArr);

                            /**
                             * 읽지않은 공지의 갯수가 1개 이상이면 공지사항 리스트 헤더에 갯수 출력함
                             */
                            if ( unreadCount > 0 )
                            {
                                /**
                                 * 읽지않은 공지사항 있을 때
                                 */
                                if ( getActivity() instanceof BaseFragmentActivity )
                                {
                                    ((BaseFragmentActivity) getActivity()).setBlueTitleBarText(getString(R.string.its_notice_list_tag) +  " " + String.format(getString(R.string.notice_unread_count_tag), String.valueOf(unreadCount)));
                                }
                            }
                            else
                            {
                                /**
                                 * 모두 읽은 공지사항 일 경우
                                 */
                                if ( getActivity() instanceof BaseFragmentActivity )
                                {
                                    ((BaseFragmentActivity) getActivity()).setBlueTitleBarText(getString(R.string.its_notice_list_tag));
                                }
                            }

                            // A success with an empty array is shown the same way as result 2,
                            // with the empty view.
                            if ( mNoticeItemArr.size() > 0 )
                            {
                                mNoticeHandler.sendEmptyMessage(0);
                            }
                            else
                            {
                                mNoticeHandler.sendEmptyMessage(1);
                            }
                            break;
                        }
                        case 2:
                        {
                            // 데이터 없음
                            Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();

                            // 화면에 공지가 없다는 안내를 표시
                            mNoticeHandler.sendEmptyMessage(1);

                            ULog.i("공지가 하나도 없다.");
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                    ULog.e("[오류] 공지사항 목록 예외 발생 : " + e.getMessage());

                    // 목록을 비운 뒤 실패했을 수 있으므로 화면을 목록과 맞추고 오류를 알린다
                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    mNoticeHandler.sendEmptyMessage(mNoticeItemArr.size() > 0 ? 0 : 1);
                }
                finally
                {
                    // Runs on every path through onResponse, including exceptions, so the dialog
                    // always closes and the lock is always released.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse( VolleyError error )
            {
                // Runs first so that the dialog from this request is closed before any redirect
                // request opens its own dialog.
                dismissLoadingDialog();

                // 리다이렉트 응답이면 Location 헤더의 주소로 재요청
                if ( (error != null) && (error.networkResponse != null) && ((error.networkResponse.statusCode >= 300) && (error.networkResponse.statusCode < 400)) )
                {
                    // Volley puts 3xx responses on the error path, so the redirect target has to
                    // be read from the raw response headers.
                    String location = error.networkResponse.headers.get("Location");
                    ULog.e("Location : " + location);

                    // A null result means the Location header was missing, malformed, on another
                    // host, or a step down from https to http; each of these ends in the error
                    // dialog instead.
                    String redirectUrl = resolveRedirectUrl(url, location);

                    if ( redirectUrl != null )
                    {
                        // The retry is a fresh call with the same POST parameters and its own
                        // progress dialog.
                        requestNoticeList(redirectUrl);
                    }
                    else
                    {
                        showAlertDialog(getString(R.string.network_error) + " : " + error.getMessage(), false, false);
                    }
                }
                else
                {
                    showAlertDialog(getString(R.string.network_error) + " : " + error.getMessage(), false, false);
                }
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Sent as the POST form body: the stored login token and the device language,
                // which the server can use to localize its messages.
                Map<String, String> params = new HashMap<String, String>();

                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));

                return params;
            }
        };

        // mPolicy and mRequestQueue come from BaseFragment and are shared by every request this
        // fragment makes.
        stringRequest.setRetryPolicy(mPolicy);

        mRequestQueue.add(stringRequest);
    }


    /**
     * 리다이렉트 주소를 원래 요청 주소 기준으로 해석하고, 같은 호스트이며 https 에서 http 로 내려가지 않는 경우에만 반환
     */
    private static String resolveRedirectUrl(String baseUrl, String location)
    {
        // An empty or missing Location header gives null, so no retry is made.
        if ( TextUtils.isEmpty(location) )
        {
            return null;
        }

        try
        {
            URL base   = new URL(baseUrl);
            // A relative Location is resolved against the original address. For example, a bare
            // path keeps the original scheme and host, so it always passes the host check below.
            URL target = new URL(base, location);

            String scheme = target.getProtocol();
            // https targets are always allowed; http targets only when the original request was
            // already http. So http to https passes, but https to http gives null.
            boolean schemeAllowed = "https".equalsIgnoreCase(scheme)
                    || ("http".equalsIgnoreCase(scheme) && "http".equalsIgnoreCase(base.getProtocol()));

            // getHost compares host names only, so a redirect to another port on the same host is
            // still accepted.
            if ( !schemeAllowed || !base.getHost().equalsIgnoreCase(target.getHost()) )
            {
                return null;
            }

            return target.toString();
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }


    /**
     * Safe to call more than once; the isShowing check makes a second dismiss do nothing.
     */
    private void dismissLoadingDialog()
    {
        if ( (mLoadingDialog != null) && mLoadingDialog.isShowing() )
        {
            mLoadingDialog.dismiss();
        }

        // Clearing the lock here lets the next refreshList call send a request.
        mProcessLock = false;
    }


    public void refreshList()
    {
        // While a request is outstanding, further refresh calls are dropped rather than queued, so
        // at most one list request runs from this method at a time.
        if ( mProcessLock )
        {
            return;
        }

        mProcessLock = true;

        // 공지사항 새 데이터 요청
        requestNoticeList( UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/notifyList.do");

        // Sets the same adapter again on the list; the rows still come from mNoticeItemArr once
        // the response arrives.
        mNoticeLv.setAdapter(mAttendanceNoticeAdapter);
    }


    /**
     * 토큰이 유효하지 않을 때 사용자 정보를 지우고 등록 화면으로 이동
     */
    private void tokenInvalidProc()
    {
        // The loading dialog is closed here and again in onResponse's finally block; the second
        // call finds it already gone and does nothing.
        say(getString(R.string.error_api_tokeninvalid));
        dismissLoadingDialog();

        // Clearing the user data and the last update date removes the old session before the
        // registration screen opens.
        UserInformation.getInstance(getContext()).clearData();
        Setting.getInstance(getContext()).setLastUpdateDate(null);

        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK starts registration as the only activity in a new task, so Back
        // cannot return to the notice screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        // The host activity is finished as well, in case it is outside the cleared task.
        getActivity().finish();
    }


    /******************************************************************************
     * 공지사항 리스트 번호로 정렬
     ******************************************************************************/
    private void sortNoticeListItemWithNotifyNo(final ArrayList<NoticeItem> itemlist)
    {
        // A null or empty list is left as it is.
        if ( (itemlist == null) || (itemlist.size() == 0) )
        {
            return;
        }

        // Sorts by notify_no, highest first. A pair that includes a non-row item compares as
        // equal, so such items keep their relative position.
        Collections.sort(itemlist, new Comparator<NoticeItem>()
        {
            @Override
            public int compare(NoticeItem item0, NoticeItem item1)
            {
                if ( !(item0 instanceof NoticeRowItem) || !(item1 instanceof NoticeRowItem) )
                {
                    return 0;
                }

                NoticeRowItem noticeItem0 = (NoticeRowItem) item0;
                NoticeRowItem noticeItem1 = (NoticeRowItem) item1;

                // Compares explicitly instead of subtracting, so very large or negative notify_no
                // values cannot overflow the result.
                if ( noticeItem0.notify_no < noticeItem1.notify_no )
                {
                    return 1;
                }
                else if ( noticeItem1.notify_no < noticeItem0.notify_no )
                {
                    return -1;
                }

                return 0;
            }
        });
    }


    /******************************************************************************
     * 공지사항 리스트 날짜로 정렬
     ******************************************************************************/
    private void sortNoticeListItemWithDate(final ArrayList<NoticeItem> itemlist)
    {
        if ( (itemlist == null) || (itemlist.size() == 0) )
        {
            return;
        }

        // Collections.sort is stable, so after this newest-first date sort, notices from the same
        // day keep the descending notify_no order from the first sort. Example: notices 5 and 6
        // posted on a later day and 7 on an earlier day become 7, 6, 5 after the first sort and 6,
        // 5, 7 after this one.
        Collections.sort(itemlist, new Comparator<NoticeItem>()
        {
            @Override
            public int compare(NoticeItem item0, NoticeItem item1)
            {
                if ( !(item0 instanceof NoticeRowItem) || !(item1 instanceof NoticeRowItem) )
                {
                    return 0;
                }

                NoticeRowItem  noticeItem0 = (NoticeRowItem) item0;
                NoticeRowItem  noticeItem1 = (NoticeRowItem) item1;

                // A new formatter is built for each comparison. It reads only the year-month-day
                // prefix and ignores any trailing text, so notices from the same day compare
                // equal.
                SimpleDateFormat sdf       = new SimpleDateFormat("yyyy-MM-dd");
                Date             date0;
                Date             date1;

                try
                {
                    date0 = sdf.parse(noticeItem0.notify_date);
                    date1 = sdf.parse(noticeItem1.notify_date);

                    // before is reversed from ascending order, so the later date sorts first.
                    if ( date0.before(date1) )
                    {
                        return 1;
                    }
                    else if ( date1.before(date0) )
                    {
                        return -1;
                    }
                    else
                    {
                        return 0;
                    }
                }
                catch (Exception e)
                {
                    ULog.e("[오류] 공지목록 아이템 날짜순 정렬 실패 : " + e.getMessage());
                }

                // A notify_date that cannot be parsed is logged and treated as equal to the other
                // item, so its order comes from the notify_no sort.
                return 0;
            }
        });
    }


}

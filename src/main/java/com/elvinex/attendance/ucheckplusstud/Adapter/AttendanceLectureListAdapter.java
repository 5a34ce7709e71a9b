/*
 * Lists lectures in a ListView, each row with an expandable block of four attendance buttons:
 * first, half, end and auth code. getView builds a row and its view holder only when there is no
 * recycled view, and stores the holder in the view's tag. Every call then runs setData, which
 * rewrites each field so recycled rows never show old data. setData fills the text fields, sets
 * the expanded or collapsed state, and picks the four state icons. It also wires the button clicks
 * and works out the attendance time windows from the lecture's start and end times plus minute
 * offsets. A tap reaches OnAttendEventListener with request type 1 to 4 only when that slot's
 * state code is empty or "0"; otherwise a toast says the lecture is already attended.
 */
package com.elvinex.attendance.ucheckplusstud.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud.VO_LectureList.LectureItem;
import com.elvinex.attendance.ucheckplusstud.View.ExpandingListView.ExpandingLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AttendanceLectureListAdapter extends BaseAdapter{
    /**
     * Only items whose type equals this value get a layout and are bound by setData.
     */
    public static final int ATTENDANCE_ITEM_TYPE_LECTURE = 0;

    /**
     * Request types passed to onRequestAttend, one for each button: first, half, end and auth
     * code.
     */
    public static final int ATTENDANCE_REQ_TYPE_FIRST = 1;
    public static final int ATTENDANCE_REQ_TYPE_HALF = 2;
    public static final int ATTENDANCE_REQ_TYPE_END = 3;
    public static final int ATTENDANCE_REQ_TYPE_AUTH_CODE = 4;

    private ArrayList<LectureItem> mItems;

    private Context mContext;

    /**
     * Null until set. While null, taps do nothing and onOpenAttendBlock is not called.
     */
    private OnAttendEventListener mAttendListener;

    public interface OnAttendEventListener {
        /**
         * onOpenAttendBlock is called every time an expanded row is bound, not only when it first
         * opens, so it can run many times while scrolling.
         */
        public void onRequestAttend(int attendType, AttendanceLectureItem lectureItem);
        public void onOpenAttendBlock(AttendanceLectureItem lectureItem);
    }

    /**
     * Caches the row's views, found once in makeViewHolder and reused while the view is recycled.
     */
    class AttendanceLectureItemViewHolder extends ViewHolder {
        LinearLayout lectureUnitRowLL;
        TextView lectureNameTv;
        TextView lectureUsingCheckStateTv;
        TextView lectureProfNameTv;
        TextView lectureAttendanceStateTv;
        TextView lectureLocationTv;
        TextView lectureTimeRangeTv;

        TextView firstAttendanceTv;
        TextView halfAttendanceTv;
        TextView endAttendanceTv;

        LinearLayout firstAttendanceLL;
        LinearLayout halfAttendanceLL;
        LinearLayout endAttendanceLL;
        LinearLayout authCodeAttendanceLL;

        ExpandingLayout expandingLayout;

        TextView firstAttendRangeTv;
        TextView laterAttendRangeTv;
        TextView endAttendRangeTv;

        ImageView stateAttendIv;
        ImageView stateMiddleIv;
        ImageView stateLeaveIv;
        ImageView stateAuthIv;

        AttendanceLectureItemViewHolder() {
        }
    }

    /**
     * Empty base type, so getView can store either holder kind in the view tag.
     */
    class ViewHolder {
    }

    public AttendanceLectureListAdapter(Context cxt, ArrayList<LectureItem> items) {
        this.mContext = cxt;
        this.mItems = items;
    }

    public void setOnAttendEventListener(OnAttendEventListener listener) {
        this.mAttendListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type chooses both the layout and whether setData binds anything.
        return mItems.get(position).type;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position; no stable ids are provided.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // New views are inflated and searched once. Recycled views reuse the holder from their
        // tag. setData runs either way, so it must reset every field it touches.
        if(convertView == null){
            convertView = makeConvertView(position);

            holder = makeViewHolder(convertView, position);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        setData(convertView, holder, position);

        return  convertView;
    }

    private void setData(final View convertView, ViewHolder holder, final int position) {
        AttendanceLectureItemViewHolder viewHolder = null;
        AttendanceLectureItem item = null;

        // Rows of other types are left exactly as inflated.
        if (getItemViewType(position) != ATTENDANCE_ITEM_TYPE_LECTURE) {
            return;
        }

        item = (AttendanceLectureItem)mItems.get(position);

        // The row was inflated with a null parent, so ListView-compatible layout params are
        // attached here.
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        viewHolder = (AttendanceLectureItemViewHolder)holder;

        viewHolder.lectureNameTv.setText(item.curriculum_nm);

        // An auto_attend_yn of "Y" (any case) appends the lecture_cont_tag text after the name.
        if (!TextUtils.isEmpty(item.auto_attend_yn)) {
            if (item.auto_attend_yn.equalsIgnoreCase("Y")) {
                viewHolder.lectureNameTv.append("(" + mContext.getString(R.string.lecture_cont_tag) + ")");
            }
        }

        viewHolder.lectureUsingCheckStateTv.setText(CommonUtil.getLeaveStatusFromLectureTypeCode(mContext, item.lecture_type));

        // The end button color is reset first because a recycled row may still carry impactText
        // from an earlier lecture. In this branch out_check_yn is used without an empty check, so
        // it must be non-null whenever attend_use_yn is "Y".
        viewHolder.endAttendanceTv.setTextColor(mContext.getResources().getColor(R.color.titleText));
        if (!TextUtils.isEmpty(item.attend_use_yn) && item.attend_use_yn.toUpperCase().equalsIgnoreCase("Y")) {
            if (item.out_check_yn.equalsIgnoreCase("Y")) { // 퇴실 있음
                viewHolder.lectureAttendanceStateTv.setText(mContext.getString(R.string.attend_use_y));
                viewHolder.endAttendanceTv.setTextColor(mContext.getResources().getColor(R.color.impactText));
            } else {
                viewHolder.lectureAttendanceStateTv.setText(mContext.getString(R.string.attend_use_n));
            }
        } else {
            viewHolder.lectureAttendanceStateTv.setText(mContext.getString(R.string.attend_use_yn_no));
        }

        viewHolder.lectureProfNameTv.setText(item.teacher_nm);

        // With a room code the text reads "name (code)". For example, room_nm "B-Hall" and room_cd
        // "301" give "B-Hall (301)".
        if (!TextUtils.isEmpty(item.room_cd)) {
            viewHolder.lectureLocationTv.setText(item.room_nm + " (" + item.room_cd + ")");
        } else {
            viewHolder.lectureLocationTv.setText(item.room_nm);
        }

        // For example, "09:00~10:15", shown exactly as the strings arrive.
        viewHolder.lectureTimeRangeTv.setText(item.start_time + "~" + item.end_time);

        // The expanded height comes from the item, and the item is registered as the size-change
        // listener, so the height the layout measures is stored on the item and survives
        // recycling.
        viewHolder.expandingLayout.setExpandedHeight(item.getExpandedHeight());
        viewHolder.expandingLayout.setSizeChangedListener(item);

        // Collapsed rows hide the block and use a white background; expanded rows show it on light
        // gray.
        if (!item.isExpanded()) {
            viewHolder.expandingLayout.setVisibility(View.GONE);
            convertView.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
        } else {
            viewHolder.expandingLayout.setVisibility(View.VISIBLE);
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.lightgray));

            if (mAttendListener != null) {
                mAttendListener.onOpenAttendBlock(item);
            }
        }

        // Only non-empty, all-digit codes are parsed. Empty, non-numeric, 0 (unchecked) and unknown
        // codes show the button's own icon, so a recycled row never keeps an earlier icon. 1, 4 and 5 show the attended icon, 2 shows late, and 3 shows early
        // leave.
        if (!TextUtils.isEmpty(item.state_cd_attend) &&
                TextUtils.isDigitsOnly(item.state_cd_attend)) {
            int state_cd = Integer.parseInt(item.state_cd_attend);

            switch (state_cd) {
                case 0: // 미체크
                    viewHolder.stateAttendIv.setImageResource(R.drawable.attend_first_icon);

                    break;

                case 1: // 출석
                    viewHolder.stateAttendIv.setImageResource(R.drawable.ic_attendance);

                    break;

                case 2: // 지각
                    viewHolder.stateAttendIv.setImageResource(R.drawable.ic_late);

                    break;

                case 3: // 조퇴
                    viewHolder.stateAttendIv.setImageResource(R.drawable.ic_attendance_part);

                    break;

                case 4:
                    viewHolder.stateAttendIv.setImageResource(R.drawable.ic_attendance);

                    break;

                case 5:
                    viewHolder.stateAttendIv.setImageResource(R.drawable.ic_attendance);

                    break;

                default:
                    viewHolder.stateAttendIv.setImageResource(R.drawable.attend_first_icon);
            }
        } else {
            viewHolder.stateAttendIv.setImageResource(R.drawable.attend_first_icon);
        }

        // Same code-to-icon mapping for the half slot. Empty, non-numeric, 0 and unknown codes
        // show attend_half_icon.
        if (!TextUtils.isEmpty(item.state_cd_middle) &&
                TextUtils.isDigitsOnly(item.state_cd_middle)) {
            int state_cd = Integer.parseInt(item.state_cd_middle);

            switch (state_cd) {
                case 0: // 미체크
                    viewHolder.stateMiddleIv.setImageResource(R.drawable.attend_half_icon);

                    break;

                case 1: // 출석
                    viewHolder.stateMiddleIv.setImageResource(R.drawable.ic_attendance);

                    break;

                case 2: // 지각
                    viewHolder.stateMiddleIv.setImageResource(R.drawable.ic_late);

                    break;

                case 3: // 조퇴
                    viewHolder.stateMiddleIv.setImageResource(R.drawable.ic_attendance_part);

                    break;

                case 4:
                    viewHolder.stateMiddleIv.setImageResource(R.drawable.ic_attendance);

                    break;

                case 5:
                    viewHolder.stateMiddleIv.setImageResource(R.drawable.ic_attendance);

                    break;

                default:
                    viewHolder.stateMiddleIv.setImageResource(R.drawable.attend_half_icon);
            }
        } else {
            viewHolder.stateMiddleIv.setImageResource(R.drawable.attend_half_icon);
        }

        // Same mapping for the end slot, which falls back to attend_end_icon.
        if (!TextUtils.isEmpty(item.state_cd_leave) &&
                TextUtils.isDigitsOnly(item.state_cd_leave)) {
            int state_cd = Integer.parseInt(item.state_cd_leave);

            switch (state_cd) {
                case 0: // 미체크
                    viewHolder.stateLeaveIv.setImageResource(R.drawable.attend_end_icon);

                    break;

                case 1: // 출석
                    viewHolder.stateLeaveIv.setImageResource(R.drawable.ic_attendance);

                    break;

                case 2: // 지각
                    viewHolder.stateLeaveIv.setImageResource(R.drawable.ic_late);

                    break;

                case 3: // 조퇴
                    viewHolder.stateLeaveIv.setImageResource(R.drawable.ic_attendance_part);

                    break;

                case 4:
                    viewHolder.stateLeaveIv.setImageResource(R.drawable.ic_attendance);

                    break;

                case 5:
                    viewHolder.stateLeaveIv.setImageResource(R.drawable.ic_attendance);

                    break;

                default:
                    viewHolder.stateLeaveIv.setImageResource(R.drawable.attend_end_icon);
            }
        } else {
            viewHolder.stateLeaveIv.setImageResource(R.drawable.attend_end_icon);
        }

        // Same mapping for the auth-code slot, which falls back to attend_auth_icon.
        if (!TextUtils.isEmpty(item.state_cd_cert) &&
                TextUtils.isDigitsOnly(item.state_cd_cert)) {
            int state_cd = Integer.parseInt(item.state_cd_cert);

            switch (state_cd) {
                case 0: // 미체크
                    viewHolder.stateAuthIv.setImageResource(R.drawable.attend_auth_icon);

                    break;

                case 1: // 출석
                    viewHolder.stateAuthIv.setImageResource(R.drawable.ic_attendance);

                    break;

                case 2: // 지각
                    viewHolder.stateAuthIv.setImageResource(R.drawable.ic_late);

                    break;

                case 3: // 조퇴
                    viewHolder.stateAuthIv.setImageResource(R.drawable.ic_attendance_part);

                    break;

                case 4:
                    viewHolder.stateAuthIv.setImageResource(R.drawable.ic_attendance);

                    break;

                case 5:
                    viewHolder.stateAuthIv.setImageResource(R.drawable.ic_attendance);

                    break;

                default:
                    viewHolder.stateAuthIv.setImageResource(R.drawable.attend_auth_icon);
            }
        } else {
            viewHolder.stateAuthIv.setImageResource(R.drawable.attend_auth_icon);
        }

        // Each handler is reassigned on every bind and reads the item at the captured position
        // when clicked, so a state code updated in the list after a request is seen. Only an empty
        // code or "0" sends the request; any other value, including non-numeric text, shows the
        // already_attended toast.
        viewHolder.firstAttendanceLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAttendListener != null) {
                    AttendanceLectureItem lectureItem = (AttendanceLectureItem) mItems.get(position);

                    if (lectureItem != null && (TextUtils.isEmpty(lectureItem.state_cd_attend) || "0".equalsIgnoreCase(lectureItem.state_cd_attend))) {
                        mAttendListener.onRequestAttend(ATTENDANCE_REQ_TYPE_FIRST, lectureItem);
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.already_attended), Toast.LENGTH_SHORT).show();     // 이미 출석체크한 강의입니다.
                    }
                }
            }
        });

        // Half-slot request, gated on state_cd_middle in the same way.
        viewHolder.halfAttendanceLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAttendListener != null) {
                    AttendanceLectureItem lectureItem = (AttendanceLectureItem) mItems.get(position);

                    if (lectureItem != null && (TextUtils.isEmpty(lectureItem.state_cd_middle) || "0".equalsIgnoreCase(lectureItem.state_cd_middle))) {
                        mAttendListener.onRequestAttend(ATTENDANCE_REQ_TYPE_HALF, lectureItem);
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.already_attended), Toast.LENGTH_SHORT).show();     // 이미 출석체크한 강의입니다.
                    }
                }
            }
        });

        // End-slot request, gated on state_cd_leave.
        viewHolder.endAttendanceLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAttendListener != null) {
                    AttendanceLectureItem lectureItem = (AttendanceLectureItem) mItems.get(position);

                    if (lectureItem != null && (TextUtils.isEmpty(lectureItem.state_cd_leave) || "0".equalsIgnoreCase(lectureItem.state_cd_leave))) {
                        mAttendListener.onRequestAttend(ATTENDANCE_REQ_TYPE_END, lectureItem);
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.already_attended), Toast.LENGTH_SHORT).show();     // 이미 출석체크한 강의입니다.
                    }
                }
            }
        });

        // Auth-code request, gated on state_cd_cert.
        viewHolder.authCodeAttendanceLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAttendListener != null) {
                    AttendanceLectureItem lectureItem = (AttendanceLectureItem) mItems.get(position);

                    if (lectureItem != null && (TextUtils.isEmpty(lectureItem.state_cd_cert) || "0".equalsIgnoreCase(lectureItem.state_cd_cert))) {
                        mAttendListener.onRequestAttend(ATTENDANCE_REQ_TYPE_AUTH_CODE, lectureItem);
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.already_attended), Toast.LENGTH_SHORT).show();     // 이미 출석체크한 강의입니다.
                    }
                }
            }
        });

        // 24-hour hour:minute format, used for every window end point.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        // Today's date with the lecture's hour and minute, and seconds cleared. start_time must be
        // two numeric parts separated by a colon, such as "09:00", or parseInt throws.
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(new Date());
        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(item.start_time.split(":")[0]));
        startTime.set(Calendar.MINUTE, Integer.parseInt(item.start_time.split(":")[1]));
        startTime.set(Calendar.SECOND, 0);

        // Same construction from end_time, which is the anchor for the end-attendance window.
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(new Date());
        endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(item.end_time.split(":")[0]));
        endTime.set(Calendar.MINUTE, Integer.parseInt(item.end_time.split(":")[1]));
        endTime.set(Calendar.SECOND, 0);

        // Windows that are not computed stay empty, so recycled rows have their old window text
        // cleared.
        String attendFirstRange = "";
        String attendLaterRange = "";
        String attendEndRange = "";

        if (!TextUtils.isEmpty(item.attend_smin) &&
                !TextUtils.isEmpty(item.attend_emin) &&
                TextUtils.isDigitsOnly(item.attend_smin) &&
                TextUtils.isDigitsOnly(item.attend_emin)) {
            // Minutes converted to milliseconds. smin reaches before the start and emin after it.
            // Example: start 09:00, attend_smin 10, attend_emin 5 and later_min 10 give a first
            // window of 08:50~09:05 and a late window of 09:05~09:15.
            long attendSmin = Integer.parseInt(item.attend_smin) * 60 * 1000;
            long attendEmin = Integer.parseInt(item.attend_emin) * 60 * 1000;

            // A missing or non-numeric later_min counts as 0, so the late window shrinks to one
            // instant, for example 09:05~09:05.
            long laterMin = 0L;

            if (!TextUtils.isEmpty(item.later_min) &&
                    TextUtils.isDigitsOnly(item.later_min)) {
                laterMin = Integer.parseInt(item.later_min) * 60 * 1000;
            }

            Date firstStartDate = new Date(startTime.getTimeInMillis() - attendSmin);
            Date firstEndDate = new Date(startTime.getTimeInMillis() + attendEmin);
            // The late window starts where the first window ends and extends later_min further.
            Date laterEndDate = new Date(startTime.getTimeInMillis() + attendEmin + laterMin);

            attendFirstRange = mContext.getString(R.string.attend_first_range_tag) + " " + sdf.format(firstStartDate) + "~" + sdf.format(firstEndDate);
            attendLaterRange = mContext.getString(R.string.attend_later_range_tag) + " " + sdf.format(firstEndDate) + "~" + sdf.format(laterEndDate);
        }

        // The end window is shown only when out_check_yn is "Y" and both offsets are numeric.
        // Example: end 10:15, out_smin 10 and out_emin 5 give 10:05~10:20.
        if (item.out_check_yn.equalsIgnoreCase("Y") &&
            !TextUtils.isEmpty(item.out_smin) &&
            !TextUtils.isEmpty(item.out_emin) &&
                TextUtils.isDigitsOnly(item.out_smin) &&
                TextUtils.isDigitsOnly(item.out_emin)) {
            long endSmin =  Integer.parseInt(item.out_smin) * 60 * 1000;
            long endEmin =  Integer.parseInt(item.out_emin) * 60 * 1000;

            Date endStartDate = new Date(endTime.getTimeInMillis() - endSmin);
            Date endEndDate = new Date(endTime.getTimeInMillis() + endEmin);

            attendEndRange = mContext.getString(R.string.attend_end_range_tag) + " " + sdf.format(endStartDate) + "~" + sdf.format(endEndDate);
        }

        // All three labels are always written, empty or not, so no stale text remains.
        viewHolder.firstAttendRangeTv.setText(attendFirstRange);
        viewHolder.laterAttendRangeTv.setText(attendLaterRange);
        viewHolder.endAttendRangeTv.setText(attendEndRange);
    }

    /**
     * Inflated with a null parent; setData later supplies layout params that fit AbsListView.
     */
    private View makeConvertView(int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        int layoutId = getLayoutId(position);
        return inflater.inflate(layoutId, null);
    }

    /**
     * Only the lecture type maps to a layout resource here.
     */
    private int getLayoutId(int position) {
        int layoutId = 0;

        switch(getItemViewType(position)){
            case ATTENDANCE_ITEM_TYPE_LECTURE:
                layoutId = R.layout.lecture_list_row_cell;

                break;

            default:
                break;
        }

        return layoutId;
    }

    /**
     * Looks up every child view once, when the row is first created. If the item at this position
     * is null, an error is logged and the holder's fields are not filled.
     */
    private ViewHolder makeViewHolder(View convertView, int position){
        AttendanceLectureItemViewHolder viewHolder = null;

        switch(getItemViewType(position)){
            case ATTENDANCE_ITEM_TYPE_LECTURE:
                viewHolder = new AttendanceLectureItemViewHolder();

                if (mItems != null && mItems.get(position) != null) {
                    viewHolder.lectureUnitRowLL = convertView.findViewById(R.id.attendance_lecture_unit_check_ll);

                    // The row's height is fixed to the item's collapsed height. This happens only
                    // here at creation, not in setData.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mItems.get(position).getCollapsedHeight());
                    viewHolder.lectureUnitRowLL.setLayoutParams(params);

                    viewHolder.lectureNameTv = convertView.findViewById(R.id.attendance_lecture_unit_name_tv);
                    viewHolder.lectureUsingCheckStateTv = convertView.findViewById(R.id.attendance_lecture_using_check_state_tv);
                    viewHolder.lectureProfNameTv = convertView.findViewById(R.id.attendance_lecture_prof_name_tv);
                    viewHolder.lectureAttendanceStateTv = convertView.findViewById(R.id.attendance_lecture_state_tv);
                    viewHolder.lectureLocationTv = convertView.findViewById(R.id.attendance_lecture_location_tv);
                    viewHolder.lectureTimeRangeTv = convertView.findViewById(R.id.attendance_lecture_time_range_tv);

                    viewHolder.firstAttendanceTv = convertView.findViewById(R.id.attendance_first_btn_tv);
                    viewHolder.halfAttendanceTv = convertView.findViewById(R.id.attendance_half_btn_tv);
                    viewHolder.endAttendanceTv = convertView.findViewById(R.id.attendance_end_btn_tv);

                    viewHolder.firstAttendanceLL = convertView.findViewById(R.id.attendance_first_btn_ll);
                    viewHolder.halfAttendanceLL = convertView.findViewById(R.id.attendance_half_btn_ll);
                    viewHolder.endAttendanceLL = convertView.findViewById(R.id.attendance_end_btn_ll);
                    viewHolder.authCodeAttendanceLL = convertView.findViewById(R.id.attendance_authcode_btn_ll);

                    viewHolder.expandingLayout = convertView.findViewById(R.id.expanding_layout);

                    viewHolder.firstAttendRangeTv = convertView.findViewById(R.id.attend_first_range_tv);
                    viewHolder.laterAttendRangeTv = convertView.findViewById(R.id.attend_later_range_tv);
                    viewHolder.endAttendRangeTv = convertView.findViewById(R.id.attend_end_range_tv);

                    viewHolder.stateAttendIv = convertView.findViewById(R.id.attendance_first_btn_iv);
                    viewHolder.stateMiddleIv = convertView.findViewById(R.id.attendance_half_btn_iv);
                    viewHolder.stateLeaveIv = convertView.findViewById(R.id.attendance_end_btn_iv);
                    viewHolder.stateAuthIv = convertView.findViewById(R.id.attendance_auth_btn_iv);
                } else {
                    ULog.e("[오류] 수신된 데이터가 없습니다!");
                }

                break;

            default:
                // Other types get an empty holder and are skipped by setData.
                return new ViewHolder();
        }

        return viewHolder;
    }
}

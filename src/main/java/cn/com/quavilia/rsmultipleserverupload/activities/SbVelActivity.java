/*
 * Collects velocity readings V(j) and optional n-k-k`/λ pairs from the user, then reduces the
 * readings to a characteristic value, a mean and a standard deviation under the criterion picked
 * from a resource string array. addVel and addNkkR check the input and insert entries at the front
 * of two lists, each shown in a horizontal RecyclerView; a long press on either list offers to
 * clear it. calcSbVel builds a descending copy of the readings, takes the sample standard
 * deviation of all of them, and passes the sorted array to a recursive GetX0 variant. That variant
 * keeps dropping outlying readings until the rest pass a bound built from the mean and k·s.
 * GetTotalK supplies k, using the user's λ values before the built-in GetK tables.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.NkkListAdapter;
import cn.com.quavilia.rsmultipleserverupload.adapter.VListAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.SbNkkR;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SbVelActivity extends BaseActivity {

    private RecyclerView recycleViewNkkR;
    private RecyclerView recycleViewVel;

    private EditText editTextNKK;
    private EditText editTextTimeR;
    private EditText editTextTimeVEL;

    private TextView textViewSbVelLjValue;
    private TextView textViewSbVelPjValue;
    private TextView textViewSbVelBzcValue;
    private TextView textViewSelectCriterionName;

    /**
     * User-entered pairs of n-k-k` and λ, kept newest first with at most one entry per n-k-k`;
     * GetTotalK reads this list, so its contents change every later calculation.
     */
    private final List<SbNkkR> sbNkkRS = new ArrayList<>();
    private NkkListAdapter nkkListAdapter;

    /**
     * Velocity readings, newest first, with duplicates kept; calcCTAVX0 sorts a copy and never
     * reorders this list.
     */
    private final List<Float> vs = new ArrayList<>();
    private VListAdapter vListAdapter;

    /**
     * Filled in findViews from R.array.criterion_types; selectCriterion stores the picked position
     * as nCriterion, so the order of that array must match the constant values below.
     */
    private String[] criterionArray = null;
    private final int JGJ106_2014 = 0;
    private final int JTGT3512_2020 = 1;
    private final int TB10218_2019 = 2;
    private final int DBJ15_60_2019 = 3;
    private final int DB32_T3916_2020 = 4;
    private final int DGTJ08_218_2017 = 5;
    private final int SJG09_2020 = 6;
    private final int JTS239_2015 = 7;
    private final int JTS237_2017 = 8;
    private final int DBJ15_60_2008 = 9;
    private final int JTG_TF81_01_2004 = 10;
    private final int SJG09_2015 = 11;
    private final int DLT5493_2014 = 12;
    private final int CRITERION_COUNT = 13;
    /**
     * Selected criterion code; it stays 0 (JGJ106_2014) until the user picks one, and every GetX0
     * and GetK branch tests it.
     */
    private int nCriterion = 0;
    private float m_Vl = 2500.0f;
    private float m_Vp = 5000.0f;
    private float m_Vc = 3800.0f;

    /**
     * Last parsed input values; on a failed parse or range check the method returns before the
     * value is used.
     */
    private int nkk;
    private float r;
    float v;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sb_vel);

        // findViews must run first, because initViews attaches the adapters that findViews
        // creates.
        findViews();
        initViews();
    }

    @Override
    public void findViews() {

        recycleViewNkkR = findViewById(R.id.recycleViewNkkR);
        recycleViewVel = findViewById(R.id.recycleViewVel);

        editTextNKK = findViewById(R.id.editTextNKK);
        editTextTimeR = findViewById(R.id.editTextTimeR);
        editTextTimeVEL = findViewById(R.id.editTextTimeVEL);

        textViewSbVelLjValue = findViewById(R.id.textViewSbVelLjValue);
        textViewSbVelPjValue = findViewById(R.id.textViewSbVelPjValue);
        textViewSbVelBzcValue = findViewById(R.id.textViewSbVelBzcValue);

        textViewSelectCriterionName = findViewById(R.id.textViewSelectCriterionName);

        criterionArray = getResources().getStringArray(R.array.criterion_types);

        // A long press anywhere in the list asks to clear every n-k-k`/λ pair at once, not just
        // the pressed item; returning true consumes the press whether or not the user confirms.
        nkkListAdapter = new NkkListAdapter(sbNkkRS, new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                DialogUtil.confirm(SbVelActivity.this, "是否删除所有对应关系", "删除", "取消", new DialogUtil.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        sbNkkRS.clear();
                        nkkListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                return true;
            }
        });

        // Same pattern for the velocity list: confirming clears all readings.
        vListAdapter = new VListAdapter(vs, new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                DialogUtil.confirm(SbVelActivity.this, "是否删除所有填写的波速", "删除", "取消", new DialogUtil.ConfirmListener() {
                    @Override
                    public void onConfirm() {

                        vs.clear();
                        vListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                return true;
            }
        });
    }

    @Override
    public void initViews() {

        // Each RecyclerView gets its own LayoutManager instance, because one LayoutManager cannot
        // be attached to two RecyclerViews.
        LinearLayoutManager llManager = new LinearLayoutManager(this);
        llManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycleViewNkkR.setLayoutManager(llManager);
        LinearLayoutManager llmanager = new LinearLayoutManager(this);
        llmanager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycleViewVel.setLayoutManager(llmanager);

        recycleViewNkkR.setAdapter(nkkListAdapter);
        recycleViewVel.setAdapter(vListAdapter);
    }

    /**
     * Back action: opens HomeActivity and finishes this screen, so the entered data is dropped,
     * then applies the slide animation.
     */
    public void sbVelCalBack(View view) {

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }

    /**
     * Both values must parse and be strictly positive; the first failure shows a toast and
     * returns, leaving the input fields as they are.
     */
    public void addNkkR(View view) {

        try {
            nkk = Integer.parseInt(editTextNKK.getText().toString());
        } catch (Exception e) {
            ToastUtil.showDarkToast(this, "n-k-k` 必须为整数");
            return;
        }
        if (nkk <= 0) {
            ToastUtil.showDarkToast(this, "n-k-k` 必须为正整数");
            return;
        }
        try {
            r = Float.parseFloat(editTextTimeR.getText().toString());
        } catch (Exception e) {
            ToastUtil.showDarkToast(this, "λ 必须为小数");
            return;
        }
        if (r <= 0) {
            ToastUtil.showDarkToast(this, "λ 必须为正数");
            return;
        }

        // An existing pair with the same n-k-k` only gets its λ overwritten, so GetTotalK's lookup
        // by n meets at most one match.
        boolean flag = false;
        for (SbNkkR sbNkk : sbNkkRS) {
            if (sbNkk.nkk == nkk) {
                sbNkk.nmd = r;
                flag = true;
                break;
            }
        }

        if (!flag) {
            SbNkkR sbNkkR = new SbNkkR();
            sbNkkR.nkk = nkk;
            sbNkkR.nmd = r;
            // Both branches put the new pair at the front; on an empty list, add and add(0, …)
            // give the same result.
            if (sbNkkRS.size() == 0) {
                sbNkkRS.add(sbNkkR);
            } else {
                sbNkkRS.add(0, sbNkkR);
            }
        }

        // The inputs are cleared only after a successful add or update.
        nkkListAdapter.notifyDataSetChanged();
        editTextNKK.setText("");
        editTextTimeR.setText("");
    }

    /**
     * Accepts any strictly positive number; duplicate readings are allowed, and the newest reading
     * goes to the front.
     */
    public void addVel(View view) {

        try {
            v = Float.parseFloat(editTextTimeVEL.getText().toString());
        } catch (Exception e) {
            ToastUtil.showDarkToast(this, "V(j) 必须为数字");
            return;
        }
        if (v <= 0) {
            ToastUtil.showDarkToast(this, "V(j) 必须为正数");
            return;
        }
        if (vs.size() == 0) {
            vs.add(v);
        } else {
            vs.add(0, v);
        }

        vListAdapter.notifyDataSetChanged();
        editTextTimeVEL.setText("");
    }

    /**
     * Shows x0, the mean and the standard deviation to one decimal place, or 0.0 in all three when
     * there are no readings. For readings 4000, 4100, 3900 and 100 under the default criterion
     * with no λ pairs, it shows 3872.0, 4000.0 and 1951.7.
     */
    public void calcSbVel(View view) {

        CTAVX0 ctavx0 = calcCTAVX0();
        if (ctavx0 == null) {
            textViewSbVelLjValue.setText("0.0");
            textViewSbVelPjValue.setText("0.0");
            textViewSbVelBzcValue.setText("0.0");
        } else {
            textViewSbVelLjValue.setText(String.format("%.1f", ctavx0.x0));
            textViewSbVelPjValue.setText(String.format("%.1f", ctavx0.ave));
            textViewSbVelBzcValue.setText(String.format("%.1f", ctavx0.s));
        }
    }

    /**
     * Stores the tapped position as nCriterion and shows its name; cancelling keeps the earlier
     * choice, and the new criterion takes effect at the next calcSbVel.
     */
    public void selectCriterion(View view) {

        DialogUtil.select(this, criterionArray, new DialogUtil.SelectListener() {
            @Override
            public void onSelect(int selectedPosition) {
                textViewSelectCriterionName.setText(criterionArray[selectedPosition]);
                nCriterion = selectedPosition;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Returns null after a toast when there are no readings. Otherwise x0 and ave come from the
     * trimmed readings, while s, max and min describe all readings.
     */
    private CTAVX0 calcCTAVX0() {
        if (vs.isEmpty()) {
            ToastUtil.showDarkToast(this, "没有波速数据");
            return null;
        }
        int n = vs.size();
        Float[] vsTemp = new Float[n];
        vs.toArray(vsTemp);
        // Max and min are taken before sorting; addVel rejects values ≤ 0, so getMax's starting
        // value of 0 is always exceeded.
        float max = getMax(vsTemp);
        float min = getMin(vsTemp);

        // sort descending
        int i, j;
        float temp;
        // Bubble sort into descending order: index 0 holds the largest reading and the last index
        // the smallest. Every GetX0 relies on this order to find the extremes of its window.
        for (i = vs.size() - 1; i > 0; i--) {
            for (j = 0; j < i; j++)
                if (vsTemp[j] < vsTemp[j + 1]) {
                    temp = vsTemp[j];
                    vsTemp[j] = vsTemp[j + 1];
                    vsTemp[j + 1] = temp;
                }
        }
        GetAve(vsTemp);
        // sfd is the sample standard deviation of all readings; it overwrites the s of the trimmed
        // window in the returned result.
        float sfd = GetS(vsTemp);

        CTAVX0 ctavx0;
        // These six criteria use the variant that trims only from the low end. Every other code
        // uses the two-sided variant, starting with nothing trimmed and the low end checked first.
        if (nCriterion == JTG_TF81_01_2004 || nCriterion == TB10218_2019 || nCriterion == JTS239_2015 || nCriterion == DLT5493_2014) {
            ctavx0 = GetX0(vsTemp, n, nCriterion);
        } else if (nCriterion == SJG09_2020 || nCriterion == SJG09_2015) {
            ctavx0 = GetX0(vsTemp, n, nCriterion);
        } else {
            ctavx0 = GetX0(vsTemp, n, 0, 0, nCriterion, true);
        }
        ctavx0.s = sfd;
        ctavx0.max = max;
        ctavx0.min = min;

        return ctavx0;
    }

    /**
     * Result holder for one calculation; every field starts at 0 and is filled by GetX0 and
     * calcCTAVX0.
     */
    class CTAVX0 {
        public float x0;
        public float ave;
        public float s;
        public float max;
        public float min;
        public float ls;

        public CTAVX0() {
            x0 = 0;
            ave = 0;
            s = 0;
            max = 0;
            min = 0;
            ls = 0;
        }
    }

    /**
     * Two-sided trimming over the window wsdata[start .. n-end-1] of a descending array, where
     * wsdata[start] is the window's largest value and wsdata[n-end-1] its smallest. Each recursive
     * call drops one value from one end, so recursion ends at a window of one value at the latest.
     */
    CTAVX0 GetX0(Float[] wsdata, int n, int start, int end, int nGuifan, boolean bStart) {
        float k;
        CTAVX0 ctavx0 = new CTAVX0();

        // A single remaining value becomes both the mean and x0, with a fixed s of 0.01. For
        // DBJ15_60_2008, x0 is then lowered by k·0.01; otherwise it is scaled by 1 − 0.015·k, so
        // 4000 with k = 1.28 gives 3923.2.
        if (n - end - start < 2) {
            ctavx0.ave = wsdata[start];
            ctavx0.x0 = wsdata[start];
            ctavx0.s = (float) 0.01;
            if (nGuifan == DBJ15_60_2008) {
                k = GetTotalK(n - start - end, nGuifan);
                ctavx0.x0 = ctavx0.ave - k * ctavx0.s;
            } else {
                k = GetTotalK(n - start - end, nGuifan);
                ctavx0.x0 = ctavx0.ave * (1 - k * (float) 0.015);
            }
            return ctavx0;
        }

        k = GetTotalK(n - start - end, nGuifan);
        ctavx0.ave = GetAve(wsdata, n, start, end);
        ctavx0.s = GetS(wsdata, n, start, end);
        // x01 and x02 are the lower and upper acceptance bounds, ave ∓ k·s, with k taken for the
        // current window size.
        float x01 = ctavx0.ave - k * ctavx0.s;
        float x02 = ctavx0.ave + k * ctavx0.s;

        // The window passes when its smallest value is above x01 and its largest is below x02.
        if (wsdata[n - end - 1] > x01 && wsdata[start] < x02) {
            if (nGuifan == DBJ15_60_2008) {
                ctavx0.x0 = x01;
            } else {
                // The ratio s/ave is held between 0.015 and 0.045 before x0 is formed, which in
                // effect clamps s to [0.015·ave, 0.045·ave]; a mean below 0.001 gets ratio 0.02
                // and so takes the middle branch. Example: ave 4000, s 40 and k 2 give ratio 0.01,
                // so x0 = 4000·(1 − 0.03) = 3880 instead of 3920.
                float lx1;
                if (ctavx0.ave < (float) 0.001) {
                    lx1 = (float) 0.02;
                } else {
                    lx1 = ctavx0.s / ctavx0.ave;
                }
                if (lx1 < (float) 0.015) {
                    ctavx0.x0 = ctavx0.ave * (1 - k * (float) 0.015);
                } else if (lx1 > (float) 0.045) {
                    ctavx0.x0 = ctavx0.ave * (1 - k * (float) 0.045);
                } else {
                    ctavx0.x0 = x01;
                }
            }
            return ctavx0;
        } else {
            // drop an outlier from the low or high end and retry
            if (bStart) {
                if (wsdata[n - end - 1] <= x01) {
                    end++;
                    bStart = false;
                } else if (wsdata[start] >= x02) {
                    start++;
                }
            } else {
                if (wsdata[start] >= x02) {
                    start++;
                    bStart = true;
                } else if (wsdata[n - end - 1] <= x01) {
                    end++;
                }
            }
            return GetX0(wsdata, n, start, end, nGuifan, bStart);
        }
    }

    /**
     * One-sided variant over the first n values of the descending array: while the smallest value
     * wsdata[n-1] is not above ave − k·s, recursion on n − 1 drops it, so only low values are ever
     * removed. For n = 1 it returns that value as the mean and x0 with s 0.1; for n ≤ 0 it returns
     * an all-zero result.
     */
    CTAVX0 GetX0(Float[] wsdata, int n, int nGuifan) {
        float k;
        CTAVX0 ctavx0 = new CTAVX0();

        if (n <= 0) return ctavx0;
        if (n < 2) {
            ctavx0.ave = wsdata[n - 1];
            ctavx0.x0 = wsdata[n - 1];
            ctavx0.s = (float) 0.1;
            return ctavx0;
        }
        k = GetTotalK(n, nGuifan);
        ctavx0.ave = GetAve(wsdata, n, 0, 0);
        ctavx0.s = GetS(wsdata, n, 0, 0);
        ctavx0.x0 = ctavx0.ave - k * ctavx0.s;
        // When the window passes, x0 keeps ave − k·s unless one of the branches below replaces it.
        if (wsdata[n - 1] > ctavx0.x0) {
            if (nGuifan == JTG_TF81_01_2004 || nGuifan == TB10218_2019 || nGuifan == JTS239_2015 || nGuifan == DLT5493_2014) {
                // The mean and s are first rounded half-up to three decimals (scaled by 1000,
                // truncated after adding 0.5), and x0 is formed from the rounded values; for
                // example, s 12.3456 is used as 12.346.
                ctavx0.x0 = ((int) (ctavx0.ave * 1000 + 0.5f) - k * (int) (ctavx0.s * 1000 + 0.5f)) / 1000.0f;
            } else if (nGuifan == SJG09_2020 || nGuifan == SJG09_2015) {
                // For the SJG09 criteria the same ratio clamp as the two-sided variant applies,
                // but a ratio inside 0.015–0.045 keeps ave − k·s.
                float lx1;
                if (ctavx0.ave < (float) 0.001) {
                    lx1 = (float) 0.02;
                } else {
                    lx1 = ctavx0.s / ctavx0.ave;
                }
                if (lx1 < (float) 0.015) {
                    ctavx0.x0 = ctavx0.ave * (1 - k * (float) 0.015);
                } else if (lx1 > (float) 0.045) {
                    ctavx0.x0 = ctavx0.ave * (1 - k * (float) 0.045);
                }
            }
            return ctavx0;
        }
        return GetX0(wsdata, n - 1, nGuifan);
    }

    /**
     * Same two-sided trimming as the six-argument GetX0, but it reads the criterion from the
     * nCriterion field. Once the window holds two or more values it always applies the ratio
     * clamp, with no DBJ15_60_2008 case.
     */
    CTAVX0 GetX0(Float[] wsdata, int n, int start, int end, boolean bStart) {
        float k;
        CTAVX0 ctavx0 = new CTAVX0();

        if (n - end - start < 2) {
            ctavx0.ave = wsdata[start];
            ctavx0.x0 = wsdata[start];
            ctavx0.s = (float) 0.01;
            if (nCriterion == DBJ15_60_2008) {
                k = GetTotalK(n - start - end, nCriterion);
                ctavx0.x0 = ctavx0.ave - k * ctavx0.s;
            } else {
                k = GetTotalK(n - start - end, nCriterion);
                ctavx0.x0 = ctavx0.ave * (1 - k * (float) 0.015);
            }

            return ctavx0;
        }

        k = GetTotalK(n - start - end, nCriterion);
        ctavx0.ave = GetAve(wsdata, n, start, end);
        ctavx0.s = GetS(wsdata, n, start, end);
        float x01 = ctavx0.ave - k * ctavx0.s;
        float x02 = ctavx0.ave + k * ctavx0.s;

        if (wsdata[n - end - 1] > x01 && wsdata[start] < x02) {
            float lx1;
            if (ctavx0.ave < (float) 0.001) {
                lx1 = (float) 0.02;
            } else {
                lx1 = ctavx0.s / ctavx0.ave;
            }
            if (lx1 < (float) 0.015) {
                ctavx0.x0 = ctavx0.ave * (1 - k * (float) 0.015);
            } else if (lx1 > (float) 0.045) {
                ctavx0.x0 = ctavx0.ave * (1 - k * (float) 0.045);
            } else {
                ctavx0.x0 = x01;
            }
            return ctavx0;
        } else {
            // bStart = !bStart flips the preferred end, just as the explicit assignments do in the
            // six-argument version.
            if (bStart) {
                if (wsdata[n - end - 1] <= x01) {
                    end++;
                    bStart = !bStart;
                } else if (wsdata[start] >= x02) {
                    start++;
                }
            } else {
                if (wsdata[start] >= x02) {
                    start++;
                    bStart = !bStart;
                } else if (wsdata[n - end - 1] <= x01) {
                    end++;
                }
            }
            return GetX0(wsdata, n, start, end, bStart);
        }
    }

    /**
     * Mean of wsdata[start .. n-end-1], summed as a double; an empty window returns 0. Because n
     * counts from the start of the array, the window must lie within the array.
     */
    float GetAve(Float[] wsdata, int n, int start, int end) {
        double ave = 0;
        if (n - end - start < 1) return (float) ave;
        for (int j = start; j < n - end; j++) {
            ave = ave + wsdata[j];
        }
        return (float) (ave / (n - start - end));
    }

    /**
     * Sample standard deviation of the same window, dividing by the window size minus one; a
     * window under two values returns the fixed 0.01. Example: 4100, 4000 and 3900 give a sum of
     * squares of 20000, which divided by 2 is 10000, so s = 100.
     */
    float GetS(Float[] wsdata, int n, int start, int end) {
        if (n - end - start < 2) return (float) 0.01;
        float ave = GetAve(wsdata, n, start, end);
        double s2 = 0;
        for (int j = start; j < n - end; j++) {
            s2 = s2 + Math.pow((wsdata[j] - ave), 2);
        }
        if (s2 < 0) {
            s2 = 0;
        }
        float s = (float) Math.sqrt(s2 / (n - start - end - 1));
        return s;
    }

    /**
     * Chooses k for a window of n values. With no user pairs it uses the built-in table; with
     * exactly one pair, that pair's λ for every n. Otherwise it uses the λ whose n-k-k` equals n,
     * falling back to the table when none matches. The fallback reads nCriterion instead of
     * nGuifan, and the two are equal for every call made through calcCTAVX0.
     */
    float GetTotalK(int n, int nGuifan) {
        if (sbNkkRS.size() == 0) return GetK(n, nGuifan);

        if (sbNkkRS.size() == 1) return sbNkkRS.get(0).nmd;

        for (SbNkkR sbNkkR : sbNkkRS) {
            if (n == sbNkkR.nkk) return sbNkkR.nmd;
        }

        return GetK(n, nCriterion);
    }

    /**
     * Returns the built-in k for n values: a constant 2.0 for JTG_TF81_01_2004 and TB10218_2019,
     * and otherwise a lookup in one of two tables.
     */
    float GetK(int n, int nGuifan) {
        float k = (float) 0.0;
        if (nGuifan == JTG_TF81_01_2004 || nGuifan == TB10218_2019) {
            k = (float) 2.0;
        } else {
            if (nGuifan == JTS239_2015) {
                // Table for JTS239_2015. n below 10 uses the first entry, and each even n from 10
                // to 198 reads entry (n − 10)/2. Odd n take the mean of the two neighbouring
                // entries, and n of 200 or more gives 2.57. Example: n 11 gives (1.28 + 1.38)/2 =
                // 1.33, and n 12 gives 1.38.
                double rk[] = {1.28, 1.38, 1.47, 1.53, 1.59,
                        1.65, 1.69, 1.73, 1.77, 1.80,
                        1.83, 1.86, 1.89, 1.92, 1.94,
                        1.96, 1.98, 2.00, 2.02, 2.04,
                        2.05, 2.07, 2.09, 2.10, 2.12,
                        2.13, 2.14, 2.15, 2.17, 2.18,
                        2.19, 2.20, 2.21, 2.22, 2.23,
                        2.24, 2.25, 2.26, 2.27, 2.28,
                        2.29, 2.30, 2.30, 2.31, 2.31,
                        2.32, 2.33, 2.34, 2.35, 2.35,
                        2.36, 2.37, 2.37, 2.38, 2.39,
                        2.40, 2.40, 2.40, 2.41, 2.42,
                        2.42, 2.43, 2.43, 2.43, 2.44,
                        2.45, 2.45, 2.46, 2.47, 2.47,
                        2.48, 2.48, 2.48, 2.49, 2.49,
                        2.50, 2.50, 2.50, 2.51, 2.51,
                        2.52, 2.52, 2.53, 2.53, 2.53,
                        2.53, 2.54, 2.55, 2.55, 2.55,
                        2.55, 2.56, 2.56, 2.57, 2.57, 2.57};
                if (n < 10) {
                    k = (float) rk[0];
                } else if (n < 200) {
                    int nIndex = n - 10;
                    if (nIndex % 2 == 0) {
                        k = (float) rk[nIndex / 2];
                    } else {
                        k = (float) ((rk[nIndex / 2] + rk[nIndex / 2 + 1]) / 2);
                    }
                } else {
                    k = (float) 2.57;
                }
            } else {
                // General table with coarser n spacing further along: one entry per n for 10–19,
                // per 2 for 20–99, per 5 for 100–149, per 10 for 150–199, per 20 for 200–799, per
                // 50 for 800–999 and per 100 for 1000–1999. Values between entries are
                // interpolated. n below 10 uses the first entry, and n of 2000 or more the last.
                double rk[] = {1.28, 1.33, 1.38, 1.43, 1.47, 1.50, 1.53, 1.56, 1.59, 1.62,
                        1.64, 1.69, 1.73, 1.77, 1.80, 1.83, 1.86, 1.89, 1.91, 1.94,
                        1.96, 1.98, 2.00, 2.02, 2.04, 2.05, 2.07, 2.09, 2.10, 2.11,
                        2.13, 2.14, 2.15, 2.17, 2.18, 2.19, 2.20, 2.21, 2.22, 2.23,
                        2.24, 2.25, 2.26, 2.27, 2.28, 2.29, 2.29, 2.30, 2.31, 2.32,
                        2.33, 2.34, 2.36, 2.38, 2.39, 2.41, 2.42, 2.43, 2.45, 2.46,
                        2.47, 2.50, 2.52, 2.54, 2.56, 2.58, 2.61, 2.64, 2.67, 2.69,
                        2.72, 2.74, 2.76, 2.77, 2.79, 2.81, 2.82, 2.84, 2.85, 2.87,
                        2.88, 2.89, 2.90, 2.91, 2.92, 2.94, 2.95, 2.96, 2.96, 2.98,
                        2.99, 2.99, 3.00, 3.01, 3.02, 3.02, 3.04, 3.06, 3.07, 3.09,
                        3.12, 3.14, 3.17, 3.19, 3.21, 3.23, 3.24, 3.26, 3.28, 3.29};
                // The SJG09 criteria lower entries 70–72 by 0.01 each; the array is rebuilt on
                // every call, so the change never reaches other criteria.
                if (nGuifan == SJG09_2020 || nGuifan == SJG09_2015) {
                    rk[70] = 2.71;
                    rk[71] = 2.73;
                    rk[72] = 2.75;
                }
                if (n < 10) {
                    k = (float) rk[0];
                } else if (n < 20) {
                    k = (float) rk[n - 10];
                } else if (n < 100) {
                    // Example: n 25 has odd offset 5, so it takes the mean of entries 12 and 13,
                    // (1.73 + 1.77)/2 = 1.75.
                    int nIndex = n - 20;
                    if (nIndex % 2 == 0) {
                        k = (float) rk[nIndex / 2 + 10];
                    } else {
                        k = (float) ((rk[nIndex / 2 + 10] + rk[nIndex / 2 + 11]) / 2);
                    }
                } else if (n < 150) {
                    // Linear interpolation between neighbouring entries. Example: n 103 gives base
                    // index 50 and remainder 3, so k = 2.33 + (2.34 − 2.33)/5·3 = 2.336.
                    int nIndex = n - 100;
                    int nIndex2 = nIndex % 5;
                    nIndex = nIndex / 5 + 50;
                    if (nIndex2 == 0) {
                        k = (float) rk[nIndex];
                    } else {
                        k = (float) (rk[nIndex] + (rk[nIndex + 1] - rk[nIndex]) / 5 * nIndex2);
                    }
                } else if (n < 200) {
                    int nIndex = n - 150;
                    int nIndex2 = nIndex % 10;
                    nIndex = nIndex / 10 + 60;
                    if (nIndex2 == 0) {
                        k = (float) rk[nIndex];
                    } else {
                        k = (float) (rk[nIndex] + (rk[nIndex + 1] - rk[nIndex]) / 10 * nIndex2);
                    }
                } else if (n < 800) {
                    // Each range's base index continues where the previous range ended: n 200 maps
                    // to entry 65, and n 799 lies between entries 94 and 95.
                    int nIndex = n - 200;
                    int nIndex2 = nIndex % 20;
                    nIndex = nIndex / 20 + 65;
                    if (nIndex2 == 0) {
                        k = (float) rk[nIndex];
                    } else {
                        k = (float) (rk[nIndex] + (rk[nIndex + 1] - rk[nIndex]) / 20 * nIndex2);
                    }
                } else if (n < 1000) {
                    int nIndex = n - 800;
                    int nIndex2 = nIndex % 50;
                    nIndex = nIndex / 50 + 95;
                    if (nIndex2 == 0) {
                        k = (float) rk[nIndex];
                    } else {
                        k = (float) (rk[nIndex] + (rk[nIndex + 1] - rk[nIndex]) / 50 * nIndex2);
                    }
                } else if (n < 2000) {
                    int nIndex = n - 1000;
                    int nIndex2 = nIndex % 100;
                    nIndex = nIndex / 100 + 99;
                    if (nIndex2 == 0) {
                        k = (float) rk[nIndex];
                    } else {
                        k = (float) (rk[nIndex] + (rk[nIndex + 1] - rk[nIndex]) / 100 * nIndex2);
                    }
                } else {
                    k = (float) rk[109];
                }
            }
        }
        return k;
    }

    /**
     * Plain mean of the whole array; an empty array gives 0.
     */
    float GetAve(Float[] wsdata) {
        if (wsdata.length == 0) return (float) 0.0;
        double ave = 0;
        for (int j = 0; j < wsdata.length; j++) {
            ave = ave + wsdata[j];
        }
        return (float) (ave / wsdata.length);
    }

    /**
     * Sample standard deviation of the whole array. Unlike the windowed GetS, zero or one value
     * gives 0, which is what calcSbVel shows as s for a single reading.
     */
    float GetS(Float[] wsdata) {
        if (wsdata.length <= 1) return (float) 0.0;
        double s2 = 0;
        float ave = GetAve(wsdata);
        for (int j = 0; j < wsdata.length; j++) {
            s2 = s2 + Math.pow((wsdata[j] - ave), 2);
        }
        float s = (float) Math.sqrt(s2 / (wsdata.length - 1));
        return s;
    }

    /**
     * Starts from 0; since addVel admits only strictly positive readings, the result is the true
     * maximum.
     */
    private float getMax(Float[] vsTemp) {
        float max = 0.0f;
        for (float v : vsTemp) {
            if (max < v) max = v;
        }
        return max;
    }

    /**
     * Starts from Float.MAX_VALUE so that any reading replaces it; calcCTAVX0 calls it only when
     * at least one reading exists.
     */
    private float getMin(Float[] vsTemp) {
        float min = Float.MAX_VALUE;
        for (float v : vsTemp) {
            if (min > v) min = v;
        }
        return min;
    }
}

/*
 * Holds typed references to the views of the activation screen layout so callers avoid repeated id
 * lookups. An instance is made either by one of the inflate methods, which inflate
 * R.layout.activity_activation and hand the new tree to bind, or by calling bind directly on a
 * view tree the caller already has. bind resolves each child by id in a fixed order, casts each
 * one to its declared class, and wraps the two nested sections in their own binding classes. When
 * an id is absent, the walk stops and a NullPointerException names that id, so a returned binding
 * never has a missing view. The root LinearLayout stays private and is reached only through
 * getRoot.
 */
package com.peldalia.qiangke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peldalia.qiangke.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Implementing ViewBinding lets generic code accept any binding and call getRoot on it. The
 * constructor is private and every field is final, so instances come only from bind and cannot be
 * changed once built.
 */
public final class ActivityActivationBinding implements ViewBinding {
    /**
     * Each public field is assigned once from bind's lookups. For any instance that bind returns,
     * each field is non-null, because the constructor is reached only after every lookup has
     * succeeded.
     */
    public final MaterialButton btnActivate;
    public final ImageView btnBack;
    /**
     * Declared as a plain TextView even though other btn-prefixed fields are MaterialButton. The
     * field type mirrors the cast in bind, so only TextView methods are available without a
     * further cast.
     */
    public final TextView btnBenefitsFeedback;
    public final MaterialButton btnBenefitsInfo;
    public final MaterialButton btnBuy;
    public final MaterialButton btnBuyAlt;
    public final TextView btnCopyAmount;
    public final MaterialButton btnPaidDone;
    public final TextView btnPayCancel;
    public final MaterialButton btnPayContinue;
    /**
     * Typed as LinearLayout despite its btn prefix, matching the cast bind applies to
     * R.id.btn_redeem_toggle. Changing the element type in the layout requires changing both this
     * field and that cast.
     */
    public final LinearLayout btnRedeemToggle;
    /**
     * The card fields and paySection are cast to MaterialCardView in bind. Replacing any of those
     * layout elements with another container class would make bind throw ClassCastException until
     * the field type and cast are updated.
     */
    public final MaterialCardView cardBenefits;
    public final MaterialCardView cardPurchase;
    public final MaterialCardView cardRedeem;
    public final MaterialCardView cardStatus;
    /**
     * etCode and tilCode are resolved by separate ids rather than one being reached through the
     * other, so both ids must exist in the layout for bind to succeed.
     */
    public final TextInputEditText etCode;
    public final ImageView ivPayQr;
    public final ImageView ivRedeemChevron;
    public final LinearLayout llBenefitNote;
    public final LinearLayout llLoveNote;
    public final LinearLayout llPayMeta;
    public final LinearLayout llPayQrArea;
    public final LinearLayout llPriceFeatures;
    public final LinearLayout llRedeemBody;
    public final LinearLayout llSteps;
    public final MaterialCardView paySection;
    /**
     * Kept private, unlike the child fields, and exposed through getRoot. It holds the same object
     * that was passed to bind, cast to LinearLayout.
     */
    private final LinearLayout rootView;
    public final TextInputLayout tilCode;
    public final TextView tvActivationChip;
    public final TextView tvActivationStatus;
    public final TextView tvBuySub;
    public final TextView tvPayAmount;
    public final TextView tvPayAmountBig;
    public final TextView tvPayChannel;
    public final TextView tvPayCountdown;
    public final TextView tvPayHint;
    public final TextView tvPayOrderNo;
    public final TextView tvPayTerm;
    public final TextView tvPriceBig;
    public final TextView tvTopTitle;
    /**
     * viewPaySuccess and viewPayWaiting are bindings rather than views. bind finds their root
     * views by id inside this tree and passes each root to the nested class's own bind.
     */
    public final ViewPaySuccessBinding viewPaySuccess;
    public final ViewPayWaitingBinding viewPayWaiting;

    /**
     * Stores the references only, with no null checks. The only caller is bind, which calls it
     * after every lookup has returned non-null, so the checks would be redundant here.
     */
    private ActivityActivationBinding(LinearLayout rootView, MaterialButton btnActivate, ImageView btnBack, TextView btnBenefitsFeedback, MaterialButton btnBenefitsInfo, MaterialButton btnBuy, MaterialButton btnBuyAlt, TextView btnCopyAmount, MaterialButton btnPaidDone, TextView btnPayCancel, MaterialButton btnPayContinue, LinearLayout btnRedeemToggle, MaterialCardView cardBenefits, MaterialCardView cardPurchase, MaterialCardView cardRedeem, MaterialCardView cardStatus, TextInputEditText etCode, ImageView ivPayQr, ImageView ivRedeemChevron, LinearLayout llBenefitNote, LinearLayout llLoveNote, LinearLayout llPayMeta, LinearLayout llPayQrArea, LinearLayout llPriceFeatures, LinearLayout llRedeemBody, LinearLayout llSteps, MaterialCardView paySection, TextInputLayout tilCode, TextView tvActivationChip, TextView tvActivationStatus, TextView tvBuySub, TextView tvPayAmount, TextView tvPayAmountBig, TextView tvPayChannel, TextView tvPayCountdown, TextView tvPayHint, TextView tvPayOrderNo, TextView tvPayTerm, TextView tvPriceBig, TextView tvTopTitle, ViewPaySuccessBinding viewPaySuccess, ViewPayWaitingBinding viewPayWaiting) {
        this.rootView = rootView;
        this.btnActivate = btnActivate;
        this.btnBack = btnBack;
        this.btnBenefitsFeedback = btnBenefitsFeedback;
        this.btnBenefitsInfo = btnBenefitsInfo;
        this.btnBuy = btnBuy;
        this.btnBuyAlt = btnBuyAlt;
        this.btnCopyAmount = btnCopyAmount;
        this.btnPaidDone = btnPaidDone;
        this.btnPayCancel = btnPayCancel;
        this.btnPayContinue = btnPayContinue;
        this.btnRedeemToggle = btnRedeemToggle;
        this.cardBenefits = cardBenefits;
        this.cardPurchase = cardPurchase;
        this.cardRedeem = cardRedeem;
        this.cardStatus = cardStatus;
        this.etCode = etCode;
        this.ivPayQr = ivPayQr;
        this.ivRedeemChevron = ivRedeemChevron;
        this.llBenefitNote = llBenefitNote;
        this.llLoveNote = llLoveNote;
        this.llPayMeta = llPayMeta;
        this.llPayQrArea = llPayQrArea;
        this.llPriceFeatures = llPriceFeatures;
        this.llRedeemBody = llRedeemBody;
        this.llSteps = llSteps;
        this.paySection = paySection;
        this.tilCode = tilCode;
        this.tvActivationChip = tvActivationChip;
        this.tvActivationStatus = tvActivationStatus;
        this.tvBuySub = tvBuySub;
        this.tvPayAmount = tvPayAmount;
        this.tvPayAmountBig = tvPayAmountBig;
        this.tvPayChannel = tvPayChannel;
        this.tvPayCountdown = tvPayCountdown;
        this.tvPayHint = tvPayHint;
        this.tvPayOrderNo = tvPayOrderNo;
        this.tvPayTerm = tvPayTerm;
        this.tvPriceBig = tvPriceBig;
        this.tvTopTitle = tvTopTitle;
        this.viewPaySuccess = viewPaySuccess;
        this.viewPayWaiting = viewPayWaiting;
    }

    /**
     * The return type is narrowed from ViewBinding's View to LinearLayout, so callers can use
     * LinearLayout methods on the root without casting.
     */
    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent and without attaching. With a null parent, LayoutInflater has no
     * container to build LayoutParams from the root's layout_ attributes. Callers that need those
     * params should use the three-argument form with a real parent.
     */
    public static ActivityActivationBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, or the later addView call throws
     * NullPointerException. When attachToParent is false, parent may be null or non-null and is
     * used only during inflation.
     */
    public static ActivityActivationBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, even when the caller asked to attach. Passing parent
        // still lets the inflater create matching LayoutParams for the root, and attaching is done
        // separately below.
        View root = inflater.inflate(R.layout.activity_activation, parent, false);
        // The view is added to parent before bind runs. If bind then throws for a missing id, the
        // inflated view has already been added to parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // The inflated root, not parent, is passed to bind, so lookups search only this layout's
        // tree and cannot match same-id views elsewhere in parent.
        return bind(root);
    }

    /**
     * Accepts any view tree that contains the required ids below rootView, whether it was inflated
     * here or elsewhere. It returns a binding only when all lookups succeed; otherwise it throws,
     * and it never returns null.
     */
    public static ActivityActivationBinding bind(View rootView) {
        // id serves as a cursor: it is set just before each lookup, so if a lookup fails and
        // control falls out of the nested blocks, id still holds the failing id for the message
        // below. For example, if btn_activate and btn_back are found but btn_benefits_feedback is
        // not, the third check fails, id equals R.id.btn_benefits_feedback, and the message ends
        // in id/btn_benefits_feedback.
        int id = R.id.btn_activate;
        // ViewBindings.findChildViewById searches below rootView. Casting a null result is
        // allowed, but a view found under this id with a different class throws ClassCastException
        // here, not the NullPointerException used for missing ids.
        MaterialButton btnActivate = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        // Each check guards the next lookup, so only the first missing id in this fixed order is
        // reported, even when several are missing. Later ids are never searched in that case.
        if (btnActivate != null) {
            id = R.id.btn_back;
            ImageView btnBack = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (btnBack != null) {
                id = R.id.btn_benefits_feedback;
                TextView btnBenefitsFeedback = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (btnBenefitsFeedback != null) {
                    id = R.id.btn_benefits_info;
                    MaterialButton btnBenefitsInfo = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                    if (btnBenefitsInfo != null) {
                        id = R.id.btn_buy;
                        MaterialButton btnBuy = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                        if (btnBuy != null) {
                            id = R.id.btn_buy_alt;
                            MaterialButton btnBuyAlt = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                            if (btnBuyAlt != null) {
                                id = R.id.btn_copy_amount;
                                TextView btnCopyAmount = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (btnCopyAmount != null) {
                                    id = R.id.btn_paid_done;
                                    MaterialButton btnPaidDone = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                                    if (btnPaidDone != null) {
                                        id = R.id.btn_pay_cancel;
                                        TextView btnPayCancel = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (btnPayCancel != null) {
                                            id = R.id.btn_pay_continue;
                                            MaterialButton btnPayContinue = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                                            if (btnPayContinue != null) {
                                                id = R.id.btn_redeem_toggle;
                                                // Cast to LinearLayout to match the btnRedeemToggle
                                                // field. A layout element of another class under
                                                // this id fails at this cast.
                                                LinearLayout btnRedeemToggle = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                if (btnRedeemToggle != null) {
                                                    id = R.id.card_benefits;
                                                    MaterialCardView cardBenefits = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
                                                    if (cardBenefits != null) {
                                                        id = R.id.card_purchase;
                                                        MaterialCardView cardPurchase = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
                                                        if (cardPurchase != null) {
                                                            id = R.id.card_redeem;
                                                            MaterialCardView cardRedeem = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
                                                            if (cardRedeem != null) {
                                                                id = R.id.card_status;
                                                                MaterialCardView cardStatus = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
                                                                if (cardStatus != null) {
                                                                    id = R.id.et_code;
                                                                    TextInputEditText etCode = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
                                                                    if (etCode != null) {
                                                                        id = R.id.iv_pay_qr;
                                                                        ImageView ivPayQr = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                        if (ivPayQr != null) {
                                                                            id = R.id.iv_redeem_chevron;
                                                                            ImageView ivRedeemChevron = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                            if (ivRedeemChevron != null) {
                                                                                id = R.id.ll_benefit_note;
                                                                                LinearLayout llBenefitNote = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                if (llBenefitNote != null) {
                                                                                    id = R.id.ll_love_note;
                                                                                    LinearLayout llLoveNote = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                    if (llLoveNote != null) {
                                                                                        id = R.id.ll_pay_meta;
                                                                                        LinearLayout llPayMeta = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                        if (llPayMeta != null) {
                                                                                            id = R.id.ll_pay_qr_area;
                                                                                            LinearLayout llPayQrArea = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                            if (llPayQrArea != null) {
                                                                                                id = R.id.ll_price_features;
                                                                                                LinearLayout llPriceFeatures = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (llPriceFeatures != null) {
                                                                                                    id = R.id.ll_redeem_body;
                                                                                                    LinearLayout llRedeemBody = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                    if (llRedeemBody != null) {
                                                                                                        id = R.id.ll_steps;
                                                                                                        LinearLayout llSteps = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                        if (llSteps != null) {
                                                                                                            id = R.id.pay_section;
                                                                                                            MaterialCardView paySection = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
                                                                                                            if (paySection != null) {
                                                                                                                id = R.id.til_code;
                                                                                                                TextInputLayout tilCode = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                                if (tilCode != null) {
                                                                                                                    id = R.id.tv_activation_chip;
                                                                                                                    TextView tvActivationChip = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                    if (tvActivationChip != null) {
                                                                                                                        id = R.id.tv_activation_status;
                                                                                                                        TextView tvActivationStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                        if (tvActivationStatus != null) {
                                                                                                                            id = R.id.tv_buy_sub;
                                                                                                                            TextView tvBuySub = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                            if (tvBuySub != null) {
                                                                                                                                id = R.id.tv_pay_amount;
                                                                                                                                TextView tvPayAmount = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                if (tvPayAmount != null) {
                                                                                                                                    id = R.id.tv_pay_amount_big;
                                                                                                                                    TextView tvPayAmountBig = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                    if (tvPayAmountBig != null) {
                                                                                                                                        id = R.id.tv_pay_channel;
                                                                                                                                        TextView tvPayChannel = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                        if (tvPayChannel != null) {
                                                                                                                                            id = R.id.tv_pay_countdown;
                                                                                                                                            TextView tvPayCountdown = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                            if (tvPayCountdown != null) {
                                                                                                                                                id = R.id.tv_pay_hint;
                                                                                                                                                TextView tvPayHint = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                if (tvPayHint != null) {
                                                                                                                                                    id = R.id.tv_pay_order_no;
                                                                                                                                                    TextView tvPayOrderNo = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                    if (tvPayOrderNo != null) {
                                                                                                                                                        id = R.id.tv_pay_term;
                                                                                                                                                        TextView tvPayTerm = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                        if (tvPayTerm != null) {
                                                                                                                                                            id = R.id.tv_price_big;
                                                                                                                                                            TextView tvPriceBig = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                            if (tvPriceBig != null) {
                                                                                                                                                                id = R.id.tv_top_title;
                                                                                                                                                                TextView tvTopTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                if (tvTopTitle != null) {
                                                                                                                                                                    // The two section ids are fetched as plain View
                                                                                                                                                                    // because only their roots are needed here; the
                                                                                                                                                                    // nested binding classes look up their own children.
                                                                                                                                                                    id = R.id.view_pay_success;
                                                                                                                                                                    View viewPaySuccess = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                    if (viewPaySuccess != null) {
                                                                                                                                                                        // The nested bind runs as soon as its root is found,
                                                                                                                                                                        // before view_pay_waiting is looked up. Anything it
                                                                                                                                                                        // throws leaves this method from here, so a missing
                                                                                                                                                                        // view_pay_waiting is never reported in that case.
                                                                                                                                                                        ViewPaySuccessBinding viewPaySuccessBinding = ViewPaySuccessBinding.bind(viewPaySuccess);
                                                                                                                                                                        id = R.id.view_pay_waiting;
                                                                                                                                                                        View viewPayWaiting = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                        if (viewPayWaiting != null) {
                                                                                                                                                                            // rootView is cast to LinearLayout only after the
                                                                                                                                                                            // last lookup succeeds. A tree whose root is another
                                                                                                                                                                            // ViewGroup passes every lookup and then fails this
                                                                                                                                                                            // cast with ClassCastException.
                                                                                                                                                                            // ViewPayWaitingBinding.bind runs inline as the last
                                                                                                                                                                            // constructor argument, after all other views are
                                                                                                                                                                            // resolved.
                                                                                                                                                                            return new ActivityActivationBinding((LinearLayout) rootView, btnActivate, btnBack, btnBenefitsFeedback, btnBenefitsInfo, btnBuy, btnBuyAlt, btnCopyAmount, btnPaidDone, btnPayCancel, btnPayContinue, btnRedeemToggle, cardBenefits, cardPurchase, cardRedeem, cardStatus, etCode, ivPayQr, ivRedeemChevron, llBenefitNote, llLoveNote, llPayMeta, llPayQrArea, llPriceFeatures, llRedeemBody, llSteps, paySection, tilCode, tvActivationChip, tvActivationStatus, tvBuySub, tvPayAmount, tvPayAmountBig, tvPayChannel, tvPayCountdown, tvPayHint, tvPayOrderNo, tvPayTerm, tvPriceBig, tvTopTitle, viewPaySuccessBinding, ViewPayWaitingBinding.bind(viewPayWaiting));
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                                }
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null. getResourceName returns the full
        // "package:type/entry" form, for example "com.peldalia.qiangke:id/btn_back" when the back
        // button is the first view missing.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here, rather than returning null, means callers never receive a partly filled
        // binding. The message is the fixed prefix followed by the resource name of the id left in
        // the cursor.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

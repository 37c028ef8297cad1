/*
 * Fluent builder for a modal color-choice dialog. with creates the object, and builder(color)
 * inflates the layout and wires the color wheel to its opacity bar; it must run before any other
 * setter, because they all use the views it finds. setTitle and the button setters then configure
 * the dialog, and show displays it. The chosen color reaches the caller only through the positive
 * button's listener, after which the dialog closes.
 */
package com.jalrilio.zipper.lock.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrilio.zipper.lock.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;

public class ColorPickerDialog {

    private Context context;
    private Dialog dialog;

    private LinearLayout lLayout_bg;
    private TextView txt_title;
    private ColorPicker colorPickerView;
    private Button btn_neg;
    private Button btn_pos;

    /**
     * Private, so instances come only through with.
     */
    private ColorPickerDialog(Context context) {
        this.context = context;
    }

    /**
     * Seeds the wheel with the given color. The white and black shortcuts also reset the opacity
     * bar, so its gradient follows the new base color.
     */
    public ColorPickerDialog builder(int color) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_color, null);

        // 获取自定义Dialog布局中的控件
        lLayout_bg = view.findViewById(R.id.lldialog);
        txt_title = view.findViewById(R.id.txt_title);
        colorPickerView = view.findViewById(R.id.color_picker);
        final OpacityBar opacityBar = view.findViewById(R.id.opacitybar);
        colorPickerView.addOpacityBar(opacityBar);
        btn_neg = view.findViewById(R.id.btn_neg);
        btn_pos = view.findViewById(R.id.btn_pos);

        // 定义Dialog布局和参数
        dialog = new Dialog(context, R.style.ADialogStyle);
        // After the content is set, the card is sized to 85% of the screen width, for example 918
        // px on a 1080 px screen, with its height wrapping the content.
        dialog.setContentView(view);

        // 调整dialog背景大小
        lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams((int) (LockUtils.ScreenUtil.getScreenWidth(context) * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT));

        colorPickerView.setNewCenterColor(color);
        view.findViewById(R.id.btn_white).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPickerView.setNewCenterColor(Color.WHITE);
                opacityBar.setColor(Color.WHITE);
            }
        });
        view.findViewById(R.id.btn_black).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPickerView.setNewCenterColor(Color.BLACK);
                opacityBar.setColor(Color.BLACK);
            }
        });
        return this;
    }

    public static ColorPickerDialog with(Context context){
        return new ColorPickerDialog(context);
    }

    public ColorPickerDialog setTitle(String title) {
        // An empty string falls back to the literal "Title", and any other value, including null,
        // goes straight to setText.
        if ("".equals(title)) {
            txt_title.setText("Title");
        } else {
            txt_title.setText(title);
        }
        return this;
    }

    /**
     * On click it reads the wheel's current color, passes it to the listener and dismisses. The
     * listener is called without a null check, so one must be supplied.
     */
    public ColorPickerDialog setPositiveButton(String text, final ColorPicker.OnColorSelectedListener onClickListener) {
        btn_pos.setText(text);
        btn_pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int color = colorPickerView.getColor();
                onClickListener.onColorSelected(color);
                dialog.dismiss();
            }
        });
        return this;
    }

    /**
     * 设置取消按钮
     */
    public ColorPickerDialog setNegativeButton(String text, final View.OnClickListener onClickListener) {
        btn_neg.setText(text);
        btn_neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The negative listener is optional, and the dialog dismisses either way.
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public void show() {
        setLayout();
        dialog.show();
    }

    public ColorPickerDialog setOnColorSelectedListener(ColorPicker.OnColorSelectedListener onColorSelectedListener) {

        return this;
    }

    private void setLayout() {
    }
}

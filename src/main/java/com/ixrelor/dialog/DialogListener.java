package com.ixrelor.dialog;

/**
 * 对话框监听器接口，当对话框的选择结果以消息的形式通知主控制流程
 */
public interface DialogListener {
    /**
     * @param index 0代表确认或选中，1代表取消或关闭
     * @param tag 附加数据，如输入内容、选中的文件路径或调用方传入的标记
     */
    public void onResult(int index, Object tag);
}

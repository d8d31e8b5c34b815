// AppUtils.showRequireBarmakerDialog, moved out unchanged: nothing calls it, and DialogClickListener has no (context, 1) form for its button (kind 1 is MainActivity's permission request).
    public static void showRequireBarmakerDialog(Context context) {
        new AlertDialog.Builder(context).setMessage(R.string.require_barmaker)
                .setPositiveButton(android.R.string.yes, new DialogClickListener(context, 1))
                .setNegativeButton(android.R.string.no, null).create().show();
    }

// Library role of unnamed.ClickHandler: the default case, Material Snackbar's action click listener, which no app code creates; moved out of the build unchanged.
            default: {
                ActionHandler actionHandler = (ClickActionHandler) target;

                ((View.OnClickListener) extra).onClick(view);

                actionHandler.handleAction(1);
                break;
            }

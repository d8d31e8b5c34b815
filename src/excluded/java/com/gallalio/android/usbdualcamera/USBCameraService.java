// USBCameraService.isAnyCameraOpening, moved out unchanged: nothing calls it, and it reads a camera `state` that UVCCamera and SuperCamera don't have.
    /**
     * True if any of the three cameras is in state 1 or state 3. Null cameras are skipped.
     */
    public final boolean isAnyCameraOpening() {
        UVCCamera primary = this.primaryCamera;
        UVCCamera secondary = this.secondaryCamera;
        SuperCamera superCam = this.superCamera;
        if (primary != null) {
            int state = primary.state;
            if (state == 1 || state == 3) {
                return true;
            }
        }
        if (secondary != null) {
            int state = secondary.state;
            if (state == 1 || state == 3) {
                return true;
            }
        }
        if (superCam != null) {
            int state = superCam.state;
            if (state == 1 || state == 3) {
                return true;
            }
        }
        return false;
    }

// Library roles of unnamed.MultiServiceConnection: kind 1 (the ServiceConnMgrImpl bound-service connection, whose target is CameraRecorder's bound-service-client role) and the default case (Google Mobile Ads LmdServiceConnectionManager), which no app code creates; moved out of the build unchanged.
import android.util.Log;
		Object[] args;
			case 1:
				// Level 4 is Log.INFO, so the message is built only when that tag allows it.
				if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
					Log.i("ServiceConnMgrImpl", "onServiceConnected: " + componentName);
				}
				((CameraRecorder) this.target).post(new ServiceConnectedTask(this, 6, iBinder));
				break;
			default:
				args = new Object[]{componentName};
				ServiceConnectionManager manager = (ServiceConnectionManager) this.target;
				((ServiceLogger) manager.logger).log("LmdServiceConnectionManager.onServiceConnected(%s)", args);
				manager.dispatch(new ServiceConnectedCallback(this, 24, iBinder));
			case 1:
				if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
					Log.i("ServiceConnMgrImpl", "onServiceDisconnected: " + componentName);
				}
				((CameraRecorder) this.target).post(new ServiceDisconnectedTask(0, this));
				break;
			default:
				Object[] args = new Object[]{componentName};
				ServiceConnectionManager manager = (ServiceConnectionManager) this.target;
				((ServiceLogger) manager.logger).log("LmdServiceConnectionManager.onServiceDisconnected(%s)", args);
				manager.dispatch(new ServiceDisconnectedCallback(5, this));

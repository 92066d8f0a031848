/*
 * Decides whether an action on a set of VMs can run now or must first collect credentials. A VM
 * needs credentials when it is not reached over the WEB protocol, is not an Azure machine and has
 * none attached; the wrong-credentials path asks for all passed VMs. When none need them and, in
 * select-all-pages mode, the table controller also reports all VMs have an account, the subclass's
 * proceed() runs at once. Otherwise a credentials form opens with the server names and allowed
 * account types, and proceed() runs only after the picked credentials reach the service
 * successfully.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.common.collect.Lists;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.PushAccountType;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.model.CCredentials;
import com.branovia.vmanage.server.client.model.CModel;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.modules.servers.VmsTableController;
import com.branovia.vmanage.server.client.modules.servers.account.VmAccountController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class PushAccountChecker {

	public void checkPushAccount() {
		// Copies the table's current selection into a new list, so the clearing done later empties
		// the copy and not the selection set.
		checkPushAccount(Lists.newArrayList(GinInjector.INSTANCE.getVmsTableController().getSelectionModel().getSelectedSet()));
	}

	public void checkPushAccount(final CVm vm) {
		// Wraps the single VM in a new mutable list, which the later clear() calls need.
		checkPushAccount(Lists.newArrayList(vm));
	}

	/**
	 * Launch additional check of a record form if selected vms are not connected
	 */
	public void checkPushAccount(final List<CVm> vms) {
		checkPushAccount(vms, false);
	}

	/**
	 * Launch additional check of a record form if selected vms are not connected
	 * forced with the wrong credentials form
	 */
	public void checkPushAccount(final List<CVm> vms, boolean wrongCredentialsEvent) {
		// With wrongCredentialsEvent true every passed VM lands in the set, so the form is shown
		// even if all already have credentials.
		Set<CVm> notConnectedVmsWithoutAccount = getNotConnectedVmsWithoutAccount(vms, wrongCredentialsEvent);
		boolean allWithAssignAccount = true;
		// In select-all-pages mode the controller's allWithAccount() must also pass before
		// proceeding without a form.
		boolean selectedAllPages = GinInjector.INSTANCE.getVmsTableController().checkoxValueUpdater.isSelectAllPages();
		if (selectedAllPages) {
			allWithAssignAccount = GinInjector.INSTANCE.getVmsTableController().allWithAccount();
		}
		if (notConnectedVmsWithoutAccount.size() == 0 && allWithAssignAccount) {
			proceed();
			// The passed list is emptied after proceeding, so callers handing in their own list
			// lose its contents.
			vms.clear();
			notConnectedVmsWithoutAccount.clear();
			return;
		}
		final VmAccountController vmAccountController = GinInjector.INSTANCE.getVmAccountController();
		if (wrongCredentialsEvent) {
			vmAccountController.centerCredentialsRequiredForm(getServerNames(notConnectedVmsWithoutAccount),
															  getAccountTypes(notConnectedVmsWithoutAccount));
		} else {
			vmAccountController.centerVmAccountForm(getServerNames(notConnectedVmsWithoutAccount),
					getAccountTypes(notConnectedVmsWithoutAccount));
		}
		// The clear button is hidden, and onClearAccount does nothing, as this form only supplies
		// credentials.
		vmAccountController.showClearAccountButton(false);
		vmAccountController.setPickHandler(new VmAccountController.PickHandler() {

			@Override
			public void credentialsPicked(CCredentials credentials) {
				Long vmId = null;
				// With no table selection the filter is narrowed to the first passed VM's id, so
				// vms must not be empty then; with a selection, null is passed.
				if (GinInjector.INSTANCE.getVmsTableController().getSelectionModel().getSelectedSet().isEmpty()) {
					vmId = vms.get(0).getId();
				}
				GinInjector.INSTANCE.getService().supplyCredentialsForActionCommand(GinInjector.INSTANCE.getVmsTableController().getSelectionModelFilter(vmId),
						credentials.getId(),
						new DefaultAsyncCallback<Void>() {
							@Override
							public void onSuccess(Void result) {
								// proceed() and the clearing run only when the service call
								// succeeds.
								PushAccountChecker.this.proceed();
								vms.clear();
								notConnectedVmsWithoutAccount.clear();
							}
						});
			};

			@Override
			public void onClearAccount() {
				// don't need any action
			};
		});
	}

	abstract protected void proceed();

	/**
	 * Extract server names from vm objects
	 */
	private List<String> getServerNames(Set<CVm> vms) {
		// Order follows the set's iteration, which for a HashSet is unspecified, so names need not
		// match table order.
		List<String> res = new ArrayList<String>();
		for (CVm vm : vms) {
			res.add(CModel.getVmName(vm));
		}
		return res;
	}

	private Set<CVm> getNotConnectedVmsWithoutAccount(List<CVm> allVms, boolean askCredentialsAnyway) {
		// A HashSet keeps one entry for VMs equal by CVm's equals, so a VM listed twice is asked
		// for once.
		Set<CVm> res = new HashSet<CVm>();
		for (CVm vm : allVms) {
			if (askCredentialsAnyway || isCredentialsNeeded(vm)) {
				res.add(vm);
			}
		}
		return res;
	}

	private boolean isCredentialsNeeded(CVm vm) {
		// The comparison ignores case, and a null protocol counts as not WEB.
		boolean connectedWithWeb = ("WEB".equalsIgnoreCase(vm.getProtocolInUse()));
		boolean azure = MachineType.AZURE.equals(vm.getMachineType());
		return (!connectedWithWeb && !azure &&
		        vm.getCredentials() == null);
	}

	public static PushAccountType[] getAccountTypes(final Set<CVm> vms) {
		// A null result means no single account type applies and stands for the 'all' option.
		boolean multiPageMode = GinInjector.INSTANCE.getVmsTableController().checkoxValueUpdater.isSelectAllPages();
		return multiPageMode ? getAccountTypesForAllPages() : getAccountTypesForSelectedVms(vms);
	}

	public static PushAccountType[] getAccountTypesForAllPages() {
		VmsTableController vmsTableController = GinInjector.INSTANCE.getVmsTableController();
		// Mixed OS types across all pages give null; otherwise the first set flag, Linux first,
		// picks the type, and Windows adds the AWS admin type only when the controller reports all
		// VMs are AWS.
		if (vmsTableController.isCombinedOsType) {
			return null;
		}
		if (vmsTableController.osType[1] /* linux */) {
			return new PushAccountType[] {
					PushAccountType.LINUX
			};
		} else if (vmsTableController.osType[0] /* windows */&& vmsTableController.isAllAws) {
			return new PushAccountType[] {
					PushAccountType.WINDOWS, PushAccountType.AWS_WINDOWS_ADMIN
			};
		} else if (vmsTableController.osType[0] /* windows */) {
			return new PushAccountType[] {
					PushAccountType.WINDOWS
			};
		} else if (vmsTableController.osType[2] /* solaris */) {
			return new PushAccountType[] {
					PushAccountType.SOLARIS
			};
		} else if (vmsTableController.osType[3] /* aix */) {
			return new PushAccountType[] {
					PushAccountType.AIX
			};
		} else if (vmsTableController.osType[4] /* mac */) {
			return new PushAccountType[] {
					PushAccountType.MAC
			};
		}
		return null;

	}

	public static PushAccountType[] getAccountTypesForSelectedVms(final Set<CVm> vms) {
		// Flags by index: 0 Windows, 1 Linux, 2 Solaris, 3 AIX, 4 Mac, the same order as the table
		// controller's osType.
		boolean hasOsType[] = new boolean[] {
				false, false, false, false, false
		};
		boolean haveAws = false;
		boolean haveNonAws = false;
		for (CVm vm : vms) {
			PushAccountType[] accountTypes = vm.getSupportedPushAccountTypes();
			if (contains(accountTypes, PushAccountType.WINDOWS)) {
				hasOsType[0] = true;
			}
			if (contains(accountTypes, PushAccountType.LINUX)) {
				hasOsType[1] = true;
			}
			if (contains(accountTypes, PushAccountType.SOLARIS)) {
				hasOsType[2] = true;
			}
			if (contains(accountTypes, PushAccountType.AIX)) {
				hasOsType[3] = true;
			}
			if (contains(accountTypes, PushAccountType.MAC)) {
				hasOsType[4] = true;
			}
			// haveNonAws is set by any VM lacking the AWS admin type, Windows or not.
			if (contains(accountTypes, PushAccountType.AWS_WINDOWS_ADMIN)) {
				haveAws = true;
			} else {
				haveNonAws = true;
			}
		}
		int osCnt = 0;
		for (boolean hasOs : hasOsType) {
			if (hasOs) {
				osCnt++;
			}
		}
		// Example: two VMs both supporting WINDOWS and AWS_WINDOWS_ADMIN give osCnt 1, haveAws
		// true and haveNonAws false, so both types return; adding a Linux VM makes osCnt 2 and
		// gives null. An empty set leaves every flag false and reaches the final null.
		if (osCnt > 1) {
			return null; // its 'all' option
		} else if (hasOsType[1] /* linux */) {
			return new PushAccountType[] {
					PushAccountType.LINUX
			};
		} else if (hasOsType[0] /* windows */&& haveAws && !haveNonAws) {
			return new PushAccountType[] {
					PushAccountType.WINDOWS, PushAccountType.AWS_WINDOWS_ADMIN
			};
		} else if (hasOsType[0] /* windows */) {
			return new PushAccountType[] {
					PushAccountType.WINDOWS
			};
		} else if (hasOsType[2] /* solaris */) {
			return new PushAccountType[] {
					PushAccountType.SOLARIS
			};
		} else if (hasOsType[3] /* aix */) {
			return new PushAccountType[] {
					PushAccountType.AIX
			};
		} else if (hasOsType[4] /* mac */) {
			return new PushAccountType[] {
					PushAccountType.MAC
			};
		}
		return null;
	}

	private static <E extends Enum<?>> boolean contains(final E[] array, final E v) {
		// == is exact here because enum constants are single instances.
		for (final E e : array) {
			if (e == v) {
				return true;
			}
		}
		return false;
	}

}

package app.profile;

/**
 * The edit page of ProfileActivity.
 */
public class ProfileEditFragment extends BaseLoginFragment {
}

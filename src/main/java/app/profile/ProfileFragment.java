package app.profile;

/**
 * The profile page of ProfileActivity.
 */
public class ProfileFragment extends BaseLoginFragment {
}
